/*
 * Runs sign-up as three server calls in order. First the phone is sent, then the code is checked
 * against that phone, then the details are registered along with the phone and the checked code.
 * Each step's success reveals the next part of the form, and the fields phone and serverCode carry
 * values from one step to the next. The iscoach extra switches all three steps to their coach
 * requests and adds a specialty spinner filled from the server.
 */
package ir.lorrevik.rahtan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ir.lorrevik.rahtan.http.HTTPRequest;
import ir.lorrevik.rahtan.http.HTTPRequest.HttpParam;
import ir.lorrevik.rahtan.http.HTTPRequest.RequestType;

import java.util.ArrayList;
import java.util.List;

// Sign-up in three steps: the phone number, the code the server sent to it, then the account's details
public class RegisterActivity extends HesanActivity {
    private boolean isCoachRegister;
    /**
     * Set only when the phone request succeeds, so a later edit of the phone field does not change
     * the number that the code is checked against.
     */
    private String phone = "";
    /**
     * The code that passed the check step, sent again as ServerCode in the final request.
     */
    private String serverCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarContentView(R.layout.activity_register);

        isCoachRegister = getIntent().getBooleanExtra("iscoach", false);
        final Spinner spec_combo = (Spinner) findViewById(R.id.spec_combo);
        if (isCoachRegister) {
            new HTTPRequest(this, RequestType.GetCoachSpecialties, true) {
                @Override
                protected void onSuccess() {
                    super.onSuccess();
                    List<String> dataList = new ArrayList<String>();
                    // Titles that cannot be read are skipped; the spinner shows the rest in the
                    // server's order.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            dataList.add(jsonArray.getJSONObject(i).getString("Title"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    spec_combo.setAdapter(new ArrayAdapter<String>(RegisterActivity.this, R.layout.custom_small_spinner, dataList));
                }
            }.execute();
        } else {
            spec_combo.setVisibility(View.GONE);
        }
    }

    private String fieldText(int id) {
        // Trimmed, so a field of only spaces counts as empty in the checks.
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    /**
     * Shows the Message from the server's response; a response without it only prints the
     * exception.
     */
    private void showMessage(HTTPRequest request) {
        try {
            Toast.makeText(this, request.jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSendPhoneClick(View view) {
        final String phoneText = fieldText(R.id.phone);
        if (phoneText.length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
            return;
        }
        new HTTPRequest(this, isCoachRegister ? RequestType.RegisterCoachPhone : RequestType.RegisterPhone) {
            @Override
            protected void onSuccess() {
                super.onSuccess();
                phone = phoneText;
                showMessage(this);
                findViewById(R.id.code_container).setVisibility(View.VISIBLE);
            }
        }.execute(phoneText);
    }

    public void onCheckCodeClick(View view) {
        // The request pairs this code with the phone saved by the successful phone step, not with
        // the field's current text.
        final String code = fieldText(R.id.code);
        if (code.length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
            return;
        }
        new HTTPRequest(this, isCoachRegister ? RequestType.CheckCoachCode : RequestType.CheckCode) {
            @Override
            protected void onSuccess() {
                super.onSuccess();
                serverCode = code;
                findViewById(R.id.details).setVisibility(View.VISIBLE);
            }
        }.execute(phone, code);
    }

    public void onRegisterClick(View view) {
        String firstName = fieldText(R.id.first_name);
        String lastName = fieldText(R.id.last_name);
        String userName = fieldText(R.id.username);
        String password = fieldText(R.id.pass);
        Spinner spec_combo = (Spinner) findViewById(R.id.spec_combo);
        // A coach must also pick a specialty; the spinner has no selection while its list is
        // unloaded or empty.
        if (firstName.length() == 0 || lastName.length() == 0 || userName.length() == 0 || password.length() == 0
                || (isCoachRegister && spec_combo.getSelectedItem() == null)) {
            Toast.makeText(this, getResources().getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("PageName", "LastPage"));
        params.add(new HttpParam("Phone", phone));
        params.add(new HttpParam("ServerCode", serverCode));
        params.add(new HttpParam("FName", firstName, true));
        params.add(new HttpParam("LName", lastName, true));
        params.add(new HttpParam("UserName", userName));
        params.add(new HttpParam("Password", password));
        if (isCoachRegister)
            params.add(new HttpParam("CoachField", spec_combo.getSelectedItem().toString(), true));

        new HTTPRequest(this, isCoachRegister ? RequestType.RegisterCoach : RequestType.Register, params) {
            @Override
            protected void onSuccess() {
                super.onSuccess();
                showMessage(this);
                // finish takes sign-up off the back stack, so Back from the login screen does not
                // return to it.
                startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                finish();
            }
        }.execute();
    }
}
