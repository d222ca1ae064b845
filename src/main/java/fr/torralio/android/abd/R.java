package fr.torralio.android.abd;

public final class R {
    public static final class string {
        public static final int buy=0x7f070001;
        public static final int contact_default_msg=0x7f070003;
        public static final int contact_us=0x7f070002;
        public static final int dlg_default_text=0x7f070005;
        public static final int dlg_default_text_buy=0x7f070006;
        public static final int dlg_title=0x7f070004;
        public static final int quit=0x7f070000;
    };
}
