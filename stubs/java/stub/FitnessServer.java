/*
 * A stand-in for the app's real server (fitness-server.example, which is not available), for the tests and
 * the README's start command. It answers the app's HTTPRequest calls on 127.0.0.1 with the same JSON the app
 * reads, from a state held in memory and seeded from stub-data.json at each start: it checks passwords, keeps
 * sessions, stores messages, comments and program edits, and filters the catalogue. SMS and online payment
 * are stand-ins too: codes and password reminders go to System.out, and a payment is never confirmed.
 */
package stub;

import fi.iki.elonen.NanoHTTPD;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's HTTP calls from JSON state held in memory. The inner Http class reads each
 * request's query and multipart fields and passes them to answer while holding the server's lock.
 * It sends the result as a JSON body with status 200, adding a SessionId cookie only when a login
 * answer has Error false. answer routes by path in three tiers: paths open to anyone, paths that
 * need a session mapped to a user id, and paths limited to coaches; mayUse and isCoachOf decide
 * who may read or edit a program. Programs, templates, comments, messages and users are JSONArrays
 * edited in place, with new ids taken from counters set past the seeded maxima. A GET under
 * /Content/ gets one generated PNG whatever file it names, and the public synchronized methods let
 * tests read the same state.
 */
public class FitnessServer {
    private static final String[] MEAL_KEYS = {"BreakFast", "FirstSnack", "BeforeExcercise", "MeanWhileExcercise",
            "AfterExcercise", "Lunch", "SecondSnack", "Dinner", "ThirdSnack"};
    private static final Pattern MEAL_NAME = Pattern.compile("([A-Za-z]+)(\\d*)");

    private final Http http;
    private final JSONArray users, coachFields, exerciseCats, exerciseTypes, meals, foods;
    private final JSONArray exercisePrograms, foodPrograms, templates, messages, comments;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] placeholderPng;
    private int nextProgramId = 1, nextCommentId = 1, nextUserId = 1;

    private FitnessServer(int port) throws IOException, JSONException {
        JSONObject seed;
        try (InputStream in = FitnessServer.class.getResourceAsStream("/stub-data.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        users = seed.getJSONArray("Users");
        coachFields = seed.getJSONArray("CoachFields");
        exerciseCats = seed.getJSONArray("ExerciseCats");
        exerciseTypes = seed.getJSONArray("ExerciseTypes");
        meals = seed.getJSONArray("Meals");
        foods = seed.getJSONArray("Foods");
        exercisePrograms = seed.getJSONArray("ExercisePrograms");
        foodPrograms = seed.getJSONArray("FoodPrograms");
        templates = seed.getJSONArray("Templates");
        messages = seed.getJSONArray("Messages");
        comments = seed.getJSONArray("Comments");
        for (JSONArray programs : new JSONArray[]{exercisePrograms, foodPrograms, templates})
            nextProgramId = Math.max(nextProgramId, maxId(programs) + 1);
        nextCommentId = maxId(comments) + 1;
        nextUserId = maxId(users) + 1;

        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                image.setRGB(x, y, 0x9CC5A1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        placeholderPng = png.toByteArray();

        http = new Http(port);
    }

    /** Starts the server on 127.0.0.1:port with a fresh state from the seed file. */
    public static FitnessServer start(int port) {
        try {
            FitnessServer server = new FitnessServer(port);
            server.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT);
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad stub-data.json", e);
        }
    }

    /** The port of the system property rahtan.server (the address HTTPRequest.serverUrl uses). */
    public static int portFromSetting() {
        return URI.create(System.getProperty("rahtan.server", "http://127.0.0.1:18765")).getPort();
    }

    public void stop() {
        http.stop();
    }

    /** The register code last "sent" to this phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The stored program in the form GetExerciseProgram or GetFoodProgram answers, or null. */
    public synchronized JSONObject program(int id) {
        try {
            JSONObject program = exerciseProgram(id);
            if (program != null)
                return exerciseAnswer(program);
            program = byId(foodPrograms, id);
            return program == null ? null : foodAnswer(program);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONArray comments(int exerciseTypeId) {
        try {
            return commentList(exerciseTypeId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONArray messages(String userA, String userB) {
        try {
            return messageList(userA, userB);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean hasSession(String userName) {
        JSONObject user = userByName(userName);
        return user != null && sessions.containsValue(user.optInt("Id"));
    }

    /** All templates as [{Id, Title, CoachId}]; their content is program(Id). */
    public synchronized JSONArray templates() {
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; i < templates.length(); i++) {
                JSONObject template = templates.getJSONObject(i);
                list.put(new JSONObject().put("Id", template.getInt("Id")).put("Title", template.getString("Title"))
                        .put("CoachId", template.getInt("CoachId")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    private class Http extends NanoHTTPD {
        Http(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri();
            if (session.getMethod() == Method.GET && path.startsWith("/Content/"))
                return newFixedLengthResponse(Response.Status.OK, "image/png",
                        new ByteArrayInputStream(placeholderPng), placeholderPng.length);

            String body;
            String newSession = null;
            try {
                if (session.getMethod() == Method.POST) {
                    // The app sends UTF-8 text parts with no charset, and NanoHTTPD reads them as US-ASCII otherwise.
                    Map<String, String> headers = session.getHeaders();
                    String type = headers.get("content-type");
                    if (type != null && !type.toLowerCase().contains("charset"))
                        headers.put("content-type", type + "; charset=UTF-8");
                    try {
                        session.parseBody(new HashMap<String, String>());
                    } catch (ResponseException e) {
                        // A request without fields has only the closing boundary, which NanoHTTPD refuses;
                        // its query string parameters are already read.
                    }
                }
                if (path.equals("/Default/FitnessLogin/Account"))
                    newSession = UUID.randomUUID().toString().replace("-", "");
                Object answer;
                synchronized (FitnessServer.this) {
                    answer = answer(path, session.getParameters(), session.getCookies().read("SessionId"), newSession);
                }
                // The cookie goes out only with a successful login.
                if (!(answer instanceof JSONObject) || ((JSONObject) answer).optBoolean("Error", true))
                    newSession = null;
                body = answer.toString();
            } catch (Exception e) {
                e.printStackTrace();
                body = error("درخواست نامعتبر است").toString();
                newSession = null;
            }
            Response response = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body);
            if (newSession != null)
                response.addHeader("Set-Cookie", "SessionId=" + newSession + "; Path=/");
            return response;
        }
    }

    private Object answer(String path, Map<String, List<String>> p, String sessionId, String newSession) throws JSONException {
        // A stand-in for the online payment: it never confirms a payment.
        if (path.contains("OnlinePayBack"))
            return error("پرداخت تایید نشد");

        switch (path) {
            case "/Default/FitnessLogin/Account":
                return login(p, newSession);
            case "/Default/LogOff/Account":
                sessions.remove(sessionId);
                return ok("از حساب خود خارج شدید");
            case "/Default/RegisterFitness/Account":
                return register(p, false);
            case "/Default/RegisterCoach/Account":
                return register(p, true);
            case "/Default/RememberPassword/Account":
                return forgotPass(p);
            case "/Default/GetCoachFields/Home": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < coachFields.length(); i++)
                    list.put(new JSONObject().put("Title", coachFields.getString(i)));
                return list;
            }
        }

        Integer userId = sessionId == null ? null : sessions.get(sessionId);
        JSONObject me = userId == null ? null : byId(users, userId);
        if (me == null)
            return new JSONObject().put("Error", true).put("Authorized", false).put("Message", "لطفا دوباره وارد شوید");

        switch (path) {
            case "/User/GetExFoodPrograms/Home":
                return getUserProgramsAndInfo(me, param(p, "UserId"));
            case "/User/GetExerciseProgram/Home":
                return getExerciseProgram(me, intParam(p, "ProgramId"));
            case "/User/GetFoodProgram/Home": {
                JSONObject program = byId(foodPrograms, intParam(p, "ProgramId"));
                if (program == null)
                    return error("برنامه یافت نشد");
                if (!mayUse(me, linkedExerciseProgram(program)))
                    return error("به این برنامه دسترسی ندارید");
                return foodAnswer(program);
            }
            case "/User/GetFood/Home": {
                JSONObject food = byId(foods, intParam(p, "FoodId"));
                if (food == null)
                    return error("غذا یافت نشد");
                return new JSONObject(food.toString()).put("Error", false);
            }
            case "/User/UpdateProgram/Home": {
                JSONObject program = byId(exercisePrograms, intParam(p, "ProgramId"));
                if (program == null)
                    return error("برنامه یافت نشد");
                if (!mayUse(me, program))
                    return error("به این برنامه دسترسی ندارید");
                program.put("ExcerciseTime", intParam(p, "ExcerciseTime"));
                return ok("زمان تمرین ذخیره شد");
            }
            case "/User/UpdateProgramExcercise/Home":
                return updateProgramExercise(me, p);
            case "/User/UpdateFoodProgram/Home":
                return updateFoodProgram(me, p);
            case "/User/ChangePassword/Account":
                if (!me.getString("Password").equals(param(p, "CurrentPass")))
                    return error("رمز فعلی اشتباه است");
                if (text(p, "NewPass").isEmpty() || !text(p, "NewPass").equals(param(p, "NewPassConfirm")))
                    return error("رمز جدید و تکرار آن یکی نیستند");
                me.put("Password", param(p, "NewPass"));
                return ok("رمز عبور تغییر کرد");
            case "/User/GetComments/Home": {
                // Exercises and foods are both articles, with ids of their own; comments belong to one.
                if (byId(exerciseTypes, intParam(p, "Id")) == null && byId(foods, intParam(p, "Id")) == null)
                    return error("حرکت یافت نشد");
                return new JSONObject().put("Error", false).put("Comments", commentList(intParam(p, "Id")));
            }
            case "/User/AddComment/Home":
                return addComment(p);
            case "/Default/GetChatsList/Home": {
                JSONArray list = new JSONArray();
                for (JSONObject partner : partners(me))
                    list.put(new JSONObject().put("UserName", partner.getString("UserName")).put("Name", name(partner))
                            .put("ImagePath", partner.getString("ImagePath")));
                return list;
            }
            case "/User/GetNewMessages/Home": {
                JSONObject other = partner(me, param(p, "FromUserName"));
                if (other == null)
                    return error("کاربر یافت نشد");
                return new JSONObject().put("Error", false)
                        .put("Messages", messageList(me.getString("UserName"), other.getString("UserName")));
            }
            case "/User/FitnessSendMessage/Home":
                return sendChatMessage(me, p);
            case "/User/GetCoaches/Home": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < users.length(); i++)
                    if (isCoach(users.getJSONObject(i)))
                        list.put(coachCard(users.getJSONObject(i)));
                return list;
            }
            case "/CoachManage/GetCoach/Coach": {
                String coachId = param(p, "UserId");
                if (coachId != null && !coachId.isEmpty()) {
                    JSONObject coach = byId(users, Integer.parseInt(coachId));
                    if (coach == null || !isCoach(coach))
                        return error("مربی یافت نشد");
                    return coachCard(coach).put("Error", false);
                }
                if (!isCoach(me))
                    return error("فقط مربی به این بخش دسترسی دارد");
                return coachInfo(me);
            }
            case "/CoachManage/GetExerciseTypes/Coach":
                return catalogue(exerciseTypes, "Muscles", intParam(p, "RelatedTo", -1), false);
            case "/CoachManage/GetFoods/Home":
                return catalogue(foods, "Meals", intParam(p, "RelatedTo", -1), true);
            case "/CoachManage/GetExProperties/Coach":
                return new JSONObject().put("Error", false).put("Muscles", distinct("Muscles"))
                        .put("Tool", distinct("Tool")).put("Level", distinct("Level"));
            case "/CoachManage/GetMeals/Coach":
                return new JSONArray(meals.toString());
            case "/CoachManage/GetExerciseCats/Coach":
                return new JSONArray(exerciseCats.toString());
        }

        // The rest is the coach's own work.
        if (!isCoach(me))
            return error("فقط مربی به این بخش دسترسی دارد");
        switch (path) {
            case "/CoachManage/GetLoggedInCoachStudents/Home": {
                JSONArray list = new JSONArray();
                for (JSONObject student : partners(me)) {
                    JSONObject item = new JSONObject();
                    for (String key : new String[]{"Id", "UserName", "FName", "LName", "ImagePath", "Email", "Phone",
                            "Age", "Height", "Weight", "Goal"})
                        item.put(key, student.get(key));
                    list.put(item);
                }
                return list;
            }
            case "/CoachManage/GetOneDayProgramTemplates/Coach": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < templates.length(); i++) {
                    JSONObject template = templates.getJSONObject(i);
                    if (template.getInt("CoachId") == me.getInt("Id"))
                        list.put(new JSONObject().put("Id", template.getInt("Id")).put("Title", template.getString("Title")));
                }
                return list;
            }
            case "/CoachManage/UpdateProgram/Coach":
                return updateProgram(me, p);
            case "/CoachManage/UpdateProgramSingleValue/Coach": {
                JSONObject program = byId(exercisePrograms, intParam(p, "ProgramId"));
                if (program == null)
                    return error("برنامه یافت نشد");
                if (!mayUse(me, program))
                    return error("به این برنامه دسترسی ندارید");
                if (!"IsRestDay".equals(param(p, "FieldName")))
                    return error("این مقدار قابل تغییر نیست");
                program.put("IsRestDay", Boolean.parseBoolean(param(p, "FieldValue")));
                return ok("ذخیره شد");
            }
        }
        return error("آدرس نامعتبر است");
    }

    private JSONObject login(Map<String, List<String>> p, String newSession) throws JSONException {
        JSONObject user = userByName(param(p, "UserName"));
        if (user == null || !user.getString("Password").equals(param(p, "Password")))
            return error("نام کاربری یا رمز عبور اشتباه است");
        sessions.put(newSession, user.getInt("Id"));
        return new JSONObject().put("Error", false).put("UserType", isCoach(user) ? "Coach" : "User")
                .put("Other", isCoach(user) ? coachInfo(user) : programsAndInfo(user));
    }

    private JSONObject register(Map<String, List<String>> p, boolean coach) throws JSONException {
        String phone = param(p, "Phone");
        String page = param(p, "PageName");
        if (phone == null || phone.isEmpty())
            return error("شماره موبایل را وارد کنید");
        if ("FirstPage".equals(page)) {
            if (userByField("Phone", phone) != null)
                return error("این شماره قبلا ثبت شده است");
            String code = String.format("%04d", random.nextInt(10000));
            smsCodes.put(phone, code);
            // SMS stand-in: the code goes to the server's log instead of the phone.
            System.out.println("[SMS to " + phone + "] register code: " + code);
            return ok("کد تایید برای شما پیامک شد");
        }
        if (smsCodes.get(phone) == null || !smsCodes.get(phone).equals(param(p, "ServerCode")))
            return error("کد تایید اشتباه است");
        if ("CheckServerCode".equals(page))
            return ok("کد تایید درست است");
        if (!"LastPage".equals(page))
            return error("درخواست نامعتبر است");

        List<String> fields = new ArrayList<>(List.of("FName", "LName", "UserName", "Password"));
        if (coach)
            fields.add("CoachField");
        JSONObject user = new JSONObject();
        for (String field : fields) {
            String value = param(p, field);
            if (value == null || value.trim().isEmpty())
                return error("همه موارد را پر کنید");
            user.put(field, value.trim());
        }
        if (userByName(user.getString("UserName")) != null)
            return error("این نام کاربری قبلا ثبت شده است");
        if (userByField("Phone", phone) != null)
            return error("این شماره قبلا ثبت شده است");
        user.put("Id", nextUserId++).put("Type", coach ? "Coach" : "User").put("Phone", phone).put("Email", "")
                .put("ImagePath", "");
        if (coach)
            user.put("CoachRate", "درجه ۳").put("MonthlyFee", 0).put("Score", 0).put("State", "");
        else
            user.put("CoachId", -1).put("Age", "").put("Height", "").put("Weight", "").put("Goal", "");
        users.put(user);
        return ok("ثبت نام انجام شد");
    }

    private JSONObject forgotPass(Map<String, List<String>> p) throws JSONException {
        String phone = param(p, "phone");
        JSONObject user = phone == null ? null : userByField("Phone", phone);
        if (user == null)
            return error("این شماره ثبت نشده است");
        // SMS stand-in: the reminder goes to the server's log instead of the phone.
        System.out.println("[SMS to " + phone + "] user name: " + user.getString("UserName")
                + ", password: " + user.getString("Password"));
        return ok("رمز عبور برای شما پیامک شد");
    }

    private JSONObject getUserProgramsAndInfo(JSONObject me, String userId) throws JSONException {
        JSONObject student = me;
        if (userId != null && !userId.isEmpty() && Integer.parseInt(userId) != me.getInt("Id")) {
            student = byId(users, Integer.parseInt(userId));
            if (student == null || !isCoachOf(me, student))
                return error("به این شاگرد دسترسی ندارید");
        } else if (isCoach(me)) {
            return error("شاگرد مشخص نشده است");
        }
        return programsAndInfo(student);
    }

    private JSONObject programsAndInfo(JSONObject student) throws JSONException {
        JSONObject answer = userInfo(student);
        JSONArray exercise = new JSONArray();
        JSONArray food = new JSONArray();
        for (int i = 0; i < exercisePrograms.length(); i++) {
            JSONObject program = exercisePrograms.getJSONObject(i);
            if (program.getInt("UserId") != student.getInt("Id"))
                continue;
            exercise.put(new JSONObject().put("Id", program.getInt("Id")).put("Title", program.getString("Title"))
                    .put("PersianDate", program.getString("PersianDate")).put("IsRestDay", program.getBoolean("IsRestDay"))
                    .put("SeenBySportMan", program.getBoolean("SeenBySportMan"))
                    .put("ProgramDayOfWeek", program.getInt("ProgramDayOfWeek")));
            for (int j = 0; j < foodPrograms.length(); j++) {
                JSONObject foodProgram = foodPrograms.getJSONObject(j);
                if (foodProgram.getInt("ExerciseProgram") == program.getInt("Id"))
                    food.put(new JSONObject().put("Id", foodProgram.getInt("Id")).put("Title", foodProgram.getString("Title"))
                            .put("PersianDate", program.getString("PersianDate")));
            }
        }
        return answer.put("ExercisePrograms", exercise).put("FoodPrograms", food);
    }

    private JSONObject getExerciseProgram(JSONObject me, int id) throws JSONException {
        JSONObject program = exerciseProgram(id);
        if (program == null)
            return error("برنامه یافت نشد");
        if (!mayUse(me, program))
            return error("به این برنامه دسترسی ندارید");
        if (program.has("UserId") && program.getInt("UserId") == me.getInt("Id"))
            program.put("SeenBySportMan", true);
        return exerciseAnswer(program);
    }

    private JSONObject updateProgramExercise(JSONObject me, Map<String, List<String>> p) throws JSONException {
        JSONObject program = exerciseProgram(intParam(p, "ProgramId"));
        if (program == null)
            return error("برنامه یافت نشد");
        if (!mayUse(me, program))
            return error("به این برنامه دسترسی ندارید");
        JSONArray items = program.getJSONArray("Items");
        int index = intParam(p, "Index");
        JSONObject exercise = byId(exerciseTypes, intParam(p, "NewExcerciseId"));
        if (index < 0 || index >= items.length() || exercise == null)
            return error("حرکت یافت نشد");
        items.getJSONObject(index).put("Ex", exercise.getInt("Id"));
        return new JSONObject().put("Error", false).put("NewExerciseType", exerciseBrief(exercise));
    }

    private JSONObject updateFoodProgram(JSONObject me, Map<String, List<String>> p) throws JSONException {
        JSONObject program = byId(foodPrograms, intParam(p, "ProgramId"));
        if (program == null)
            return error("برنامه یافت نشد");
        if (!mayUse(me, linkedExerciseProgram(program)))
            return error("به این برنامه دسترسی ندارید");
        Matcher name = MEAL_NAME.matcher(String.valueOf(param(p, "MealName")));
        JSONObject food = byId(foods, intParam(p, "NewFoodId"));
        JSONArray meal = name.matches() ? program.getJSONObject("Meals").optJSONArray(name.group(1)) : null;
        int index = meal == null || name.group(2).isEmpty() ? 0 : Integer.parseInt(name.group(2));
        if (meal == null || index >= meal.length() || food == null)
            return error("غذا یافت نشد");
        meal.put(index, food.getInt("Id"));
        return new JSONObject().put("Error", false).put("NewFood", foodBrief(food));
    }

    private JSONObject addComment(Map<String, List<String>> p) throws JSONException {
        int exerciseId = intParam(p, "Id");
        if (byId(exerciseTypes, exerciseId) == null && byId(foods, exerciseId) == null)
            return error("حرکت یافت نشد");
        String text = param(p, "Text");
        if (text == null || text.trim().isEmpty())
            return error("متن نظر را وارد کنید");
        int parentId = intParam(p, "AnswerTo", -1);
        JSONObject parent = byId(comments, parentId);
        if (parentId != -1 && (parent == null || parent.getInt("ExerciseTypeId") != exerciseId))
            return error("نظری که به آن پاسخ می‌دهید یافت نشد");
        comments.put(new JSONObject().put("Id", nextCommentId++).put("ExerciseTypeId", exerciseId).put("ParentId", parentId)
                .put("WriterName", text(p, "WriterName")).put("WriterEmail", text(p, "WriterEmail"))
                .put("CreateDate", persianNow()).put("Text", text).put("Other", text(p, "Other")));
        return ok("نظر شما ثبت شد");
    }

    private JSONObject sendChatMessage(JSONObject me, Map<String, List<String>> p) throws JSONException {
        JSONObject other = partner(me, param(p, "ToUserName"));
        if (other == null)
            return error("کاربر یافت نشد");
        String text = param(p, "Message");
        if (text == null || text.trim().isEmpty())
            return error("متن پیام را وارد کنید");
        JSONObject message = new JSONObject().put("From", me.getString("UserName")).put("To", other.getString("UserName"))
                .put("PersianDate", persianNow()).put("Message", text).put("UploadedFile", "");
        messages.put(message);
        return messageAnswer(message).put("Error", false);
    }

    private JSONObject updateProgram(JSONObject coach, Map<String, List<String>> p) throws JSONException {
        String title = param(p, "Title");
        if (param(p, "ExerciseProgram") != null) {
            // A food day: one field per food, named by its meal.
            JSONObject program = byId(foodPrograms, intParam(p, "Id"));
            if (program == null)
                return error("برنامه یافت نشد");
            if (!mayUse(coach, linkedExerciseProgram(program)))
                return error("به این برنامه دسترسی ندارید");
            JSONObject newMeals = new JSONObject();
            for (String key : MEAL_KEYS) {
                List<String> ids = p.getOrDefault(key, Collections.<String>emptyList());
                if (ids.isEmpty())
                    continue;
                JSONArray meal = new JSONArray();
                for (String id : ids) {
                    if (byId(foods, Integer.parseInt(id.trim())) == null)
                        return error("غذا یافت نشد");
                    meal.put(Integer.parseInt(id.trim()));
                }
                newMeals.put(key, meal);
            }
            if (title != null)
                program.put("Title", title);
            program.put("Meals", newMeals);
            return ok("برنامه غذایی ذخیره شد");
        }

        // An exercise day: the items come as runs of repeated fields, one run per item.
        List<String> exerciseIds = p.getOrDefault("ExerciseType", Collections.<String>emptyList());
        JSONArray items = new JSONArray();
        for (int i = 0; i < exerciseIds.size(); i++) {
            int exerciseId = Integer.parseInt(exerciseIds.get(i).trim());
            if (byId(exerciseTypes, exerciseId) == null)
                return error("حرکت یافت نشد");
            JSONArray sets = new JSONArray();
            for (int n = 1; n <= 4; n++)
                sets.put(new JSONArray().put(Integer.parseInt(valueAt(p, "Set" + n + "AbilityPercent", i)))
                        .put(Integer.parseInt(valueAt(p, "Set" + n + "Count", i)))
                        .put(Integer.parseInt(valueAt(p, "Set" + n + "Rest", i))));
            while (sets.length() > 0 && sets.getJSONArray(sets.length() - 1).join(",").equals("0,0,0"))
                sets.remove(sets.length() - 1);
            items.put(new JSONObject().put("Cat", valueAt(p, "Cat", i)).put("Ex", exerciseId)
                    .put("SuperSet", Boolean.parseBoolean(valueAt(p, "SuperSet", i)))
                    .put("IsSetsTiming", Boolean.parseBoolean(valueAt(p, "IsSetsTiming", i))).put("Sets", sets));
        }

        JSONObject target;
        String message;
        if (Boolean.parseBoolean(param(p, "SaveToArchive"))) {
            String templateId = param(p, "TplId");
            if (templateId != null && !templateId.isEmpty()) {
                target = byId(templates, Integer.parseInt(templateId));
                if (target == null || target.getInt("CoachId") != coach.getInt("Id"))
                    return error("الگو یافت نشد");
            } else {
                target = new JSONObject().put("Id", nextProgramId++).put("CoachId", coach.getInt("Id")).put("ExcerciseTime", 0);
                templates.put(target);
            }
            message = "برنامه در آرشیو ذخیره شد";
        } else {
            target = byId(exercisePrograms, intParam(p, "Id"));
            if (target == null)
                return error("برنامه یافت نشد");
            if (!mayUse(coach, target))
                return error("به این برنامه دسترسی ندارید");
            message = "برنامه ذخیره شد";
        }
        target.put("Title", title == null ? target.optString("Title") : title);
        if (param(p, "ExcerciseTime") != null)
            target.put("ExcerciseTime", intParam(p, "ExcerciseTime"));
        target.put("Items", items);
        return ok(message);
    }

    // ---- answers built from the state ----

    private JSONObject exerciseAnswer(JSONObject program) throws JSONException {
        JSONObject answer = new JSONObject().put("Error", false).put("Id", program.getInt("Id"))
                .put("Title", program.getString("Title")).put("ExcerciseTime", program.optInt("ExcerciseTime"))
                .put("IsRestDay", program.optBoolean("IsRestDay"));
        JSONArray items = program.getJSONArray("Items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String n = i == 0 ? "" : "" + i;
            answer.put("Cat" + n, item.getString("Cat"));
            answer.put("ExerciseType" + n, exerciseBrief(byId(exerciseTypes, item.getInt("Ex"))));
            answer.put("SuperSet" + n, item.optBoolean("SuperSet"));
            answer.put("IsSetsTiming" + n, item.optBoolean("IsSetsTiming"));
            JSONArray sets = item.getJSONArray("Sets");
            for (int s = 0; s < 4; s++) {
                JSONArray set = s < sets.length() ? sets.getJSONArray(s) : new JSONArray("[0,0,0]");
                answer.put("Set" + (s + 1) + "AbilityPercent" + n, set.getInt(0));
                answer.put("Set" + (s + 1) + "Count" + n, set.getInt(1));
                answer.put("Set" + (s + 1) + "Rest" + n, set.getInt(2));
            }
        }
        return answer;
    }

    private JSONObject foodAnswer(JSONObject program) throws JSONException {
        JSONObject exercise = linkedExerciseProgram(program);
        JSONObject answer = new JSONObject().put("Error", false).put("Id", program.getInt("Id"))
                .put("Title", program.getString("Title")).put("ExcerciseTime", exercise.optInt("ExcerciseTime"))
                .put("ExerciseProgram", new JSONObject().put("Id", exercise.getInt("Id")));
        int calories = 0;
        JSONObject programMeals = program.getJSONObject("Meals");
        for (String key : MEAL_KEYS) {
            JSONArray meal = programMeals.optJSONArray(key);
            for (int i = 0; meal != null && i < meal.length(); i++) {
                JSONObject food = byId(foods, meal.getInt(i));
                calories += food.getInt("Energy");
                answer.put(key + (i == 0 ? "" : "" + i), foodBrief(food));
            }
        }
        return answer.put("TotalCalory", calories);
    }

    private JSONObject userInfo(JSONObject user) throws JSONException {
        return new JSONObject().put("Error", false).put("Id", user.getInt("Id")).put("UserName", user.getString("UserName"))
                .put("Name", name(user)).put("Email", user.getString("Email")).put("FName", user.getString("FName"))
                .put("LName", user.getString("LName"));
    }

    private JSONObject coachInfo(JSONObject coach) throws JSONException {
        JSONObject answer = userInfo(coach);
        for (String key : new String[]{"ImagePath", "CoachField", "CoachRate", "MonthlyFee", "Score", "State"})
            answer.put(key, coach.get(key));
        return answer;
    }

    private JSONObject coachCard(JSONObject coach) throws JSONException {
        JSONObject card = new JSONObject();
        for (String key : new String[]{"Id", "FName", "LName", "ImagePath", "MonthlyFee", "CoachRate", "State", "Score", "CoachField"})
            card.put(key, coach.get(key));
        return card;
    }

    private static JSONObject exerciseBrief(JSONObject exercise) throws JSONException {
        JSONObject brief = new JSONObject();
        for (String key : new String[]{"Id", "Title", "ThumbPath", "ImagePath", "MediaPath", "Content"})
            brief.put(key, exercise.get(key));
        return brief;
    }

    private static JSONObject foodBrief(JSONObject food) throws JSONException {
        return new JSONObject().put("Id", food.getInt("Id")).put("Title", food.getString("Title"))
                .put("ThumbPath", food.getString("ThumbPath"));
    }

    /** Exercise types (or foods) sharing one of the listed muscles (or meals) with the one relatedTo names; all if -1. */
    private JSONArray catalogue(JSONArray items, String listKey, int relatedTo, boolean food) throws JSONException {
        JSONObject related = relatedTo >= 0 ? byId(items, relatedTo) : null;
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (relatedTo >= 0 && (related == null || !shareValue(item.getJSONArray(listKey), related.getJSONArray(listKey))))
                continue;
            JSONObject entry = new JSONObject(item.toString());
            if (food) {
                entry.remove("ImagePath");
                entry.remove("RawMaterials");
                entry.remove("Tutorial");
            }
            list.put(entry);
        }
        return list;
    }

    private static boolean shareValue(JSONArray a, JSONArray b) throws JSONException {
        for (int i = 0; i < a.length(); i++)
            for (int j = 0; j < b.length(); j++)
                if (a.getString(i).equals(b.getString(j)))
                    return true;
        return false;
    }

    private JSONArray distinct(String key) throws JSONException {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < exerciseTypes.length(); i++) {
            JSONObject exercise = exerciseTypes.getJSONObject(i);
            JSONArray list = exercise.optJSONArray(key);
            if (list == null)
                list = new JSONArray().put(exercise.getString(key));
            for (int j = 0; j < list.length(); j++)
                if (!values.contains(list.getString(j)))
                    values.add(list.getString(j));
        }
        return new JSONArray(values);
    }

    private JSONArray commentList(int exerciseTypeId) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            if (comment.getInt("ExerciseTypeId") != exerciseTypeId)
                continue;
            JSONObject item = new JSONObject();
            for (String key : new String[]{"Id", "ParentId", "WriterName", "CreateDate", "Text", "Other"})
                item.put(key, comment.get(key));
            list.put(item);
        }
        return list;
    }

    private JSONArray messageList(String userA, String userB) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String from = message.getString("From"), to = message.getString("To");
            if ((from.equals(userA) && to.equals(userB)) || (from.equals(userB) && to.equals(userA)))
                list.put(messageAnswer(message));
        }
        return list;
    }

    private JSONObject messageAnswer(JSONObject message) throws JSONException {
        JSONObject from = userByName(message.getString("From"));
        return new JSONObject().put("FromUserName", message.getString("From")).put("FromName", name(from))
                .put("PersianDate", message.getString("PersianDate")).put("Message", message.getString("Message"))
                .put("UploadedFile", message.getString("UploadedFile"));
    }

    // ---- state look-ups and rules ----

    /** A student's day program or a coach's template. */
    private JSONObject exerciseProgram(int id) throws JSONException {
        JSONObject program = byId(exercisePrograms, id);
        return program != null ? program : byId(templates, id);
    }

    private JSONObject linkedExerciseProgram(JSONObject foodProgram) throws JSONException {
        return byId(exercisePrograms, foodProgram.getInt("ExerciseProgram"));
    }

    /** A student may use their own day programs, a coach their students' day programs and their own templates. */
    private boolean mayUse(JSONObject me, JSONObject program) throws JSONException {
        if (program.has("CoachId"))
            return program.getInt("CoachId") == me.getInt("Id");
        if (program.getInt("UserId") == me.getInt("Id"))
            return !isCoach(me);
        JSONObject student = byId(users, program.getInt("UserId"));
        return student != null && isCoachOf(me, student);
    }

    /** A student's chat partner is their coach, a coach's are their students. */
    private List<JSONObject> partners(JSONObject me) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (isCoachOf(me, user) || isCoachOf(user, me))
                list.add(user);
        }
        return list;
    }

    private JSONObject partner(JSONObject me, String userName) throws JSONException {
        for (JSONObject user : partners(me))
            if (user.getString("UserName").equals(userName))
                return user;
        return null;
    }

    private static boolean isCoach(JSONObject user) {
        return "Coach".equals(user.optString("Type"));
    }

    private static boolean isCoachOf(JSONObject coach, JSONObject student) throws JSONException {
        return isCoach(coach) && !isCoach(student) && student.optInt("CoachId", -1) == coach.getInt("Id");
    }

    private static String name(JSONObject user) throws JSONException {
        return user.getString("FName") + " " + user.getString("LName");
    }

    private JSONObject userByName(String userName) {
        return userByField("UserName", userName);
    }

    private JSONObject userByField(String key, String value) {
        for (int i = 0; i < users.length(); i++)
            if (users.optJSONObject(i).optString(key).equals(value))
                return users.optJSONObject(i);
        return null;
    }

    private static JSONObject byId(JSONArray items, int id) throws JSONException {
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getInt("Id") == id)
                return items.getJSONObject(i);
        return null;
    }

    private static int maxId(JSONArray items) throws JSONException {
        int max = 0;
        for (int i = 0; i < items.length(); i++)
            max = Math.max(max, items.getJSONObject(i).getInt("Id"));
        return max;
    }

    // ---- request parameters (query string and multipart body merged, repeated names kept in order) ----

    private static String param(Map<String, List<String>> p, String name) {
        List<String> values = p.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String text(Map<String, List<String>> p, String name) {
        String value = param(p, name);
        return value == null ? "" : value;
    }

    private static int intParam(Map<String, List<String>> p, String name) {
        return Integer.parseInt(String.valueOf(param(p, name)).trim());
    }

    private static int intParam(Map<String, List<String>> p, String name, int absent) {
        String value = param(p, name);
        return value == null || value.trim().isEmpty() ? absent : Integer.parseInt(value.trim());
    }

    private static String valueAt(Map<String, List<String>> p, String name, int index) {
        List<String> values = p.get(name);
        if (values == null || values.size() <= index)
            throw new IllegalArgumentException("missing " + name + " of item " + index);
        return values.get(index);
    }

    // ---- answers ----

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("Error", false).put("Message", message);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("Error", true).put("Message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Now in the Persian (Jalali) calendar, as "1403/02/15 14:05". */
    private static String persianNow() {
        LocalDateTime now = LocalDateTime.now();
        int gy = now.getYear(), gm = now.getMonthValue(), gd = now.getDayOfMonth();
        int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthStart[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%d/%02d/%02d %02d:%02d", jy, jm, jd, now.getHour(), now.getMinute());
    }
}
