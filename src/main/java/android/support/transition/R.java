package android.support.transition;

public final class R {
    public static final class id {
        public static final int action_container = 2131296270;
        public static final int action_divider = 2131296272;
        public static final int action_image = 2131296273;
        public static final int action_text = 2131296279;
        public static final int actions = 2131296280;
        public static final int async = 2131296291;
        public static final int blocking = 2131296296;
        public static final int chronometer = 2131296324;
        public static final int forever = 2131296384;
        public static final int ghost_view = 2131296385;
        public static final int icon = 2131296393;
        public static final int icon_group = 2131296395;
        public static final int info = 2131296399;
        public static final int italic = 2131296402;
        public static final int line1 = 2131296414;
        public static final int line3 = 2131296415;
        public static final int normal = 2131296450;
        public static final int notification_background = 2131296455;
        public static final int notification_main_column = 2131296456;
        public static final int notification_main_column_container = 2131296457;
        public static final int parent_matrix = 2131296463;
        public static final int right_icon = 2131296477;
        public static final int right_side = 2131296478;
        public static final int save_image_matrix = 2131296479;
        public static final int save_non_transition_alpha = 2131296480;
        public static final int save_scale_type = 2131296481;
        public static final int tag_transition_group = 2131296529;
        public static final int text = 2131296530;
        public static final int text2 = 2131296531;
        public static final int time = 2131296539;
        public static final int title = 2131296540;
        public static final int transition_current_scene = 2131296549;
        public static final int transition_layout_save = 2131296550;
        public static final int transition_position = 2131296551;
        public static final int transition_scene_layoutid_cache = 2131296552;
        public static final int transition_transform = 2131296553;
    }
}
