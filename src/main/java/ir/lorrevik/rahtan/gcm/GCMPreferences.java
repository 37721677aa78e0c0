package ir.lorrevik.rahtan.gcm;

public class GCMPreferences {  //tarif moteghayer haye ghabel ghebool baraye shenasaei dar SharedPreferences

    // نشانگری برای نشان دادن با موفقیت ثبت نام برنامه و گرفتن توکن
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    // نشانگری برای نشان دادن با موفقیت ارسال توکن به سرور
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    // ذخیره توکن برای نمایش
    public static final String THE_REGISTRATION_TOKEN = "theRegistrationToken";
}
