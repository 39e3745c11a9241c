package it.agap.emlviewer;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
        public static int purple_200 = 0x7f020008;
        public static int purple_500 = 0x7f020009;
        public static int purple_700 = 0x7f02000a;
        public static int teal_200 = 0x7f02000b;
        public static int teal_700 = 0x7f02000c;
        public static int white = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {}
        public static int documents = 0x7f040001;
        public static int download = 0x7f040002;
        public static int emlviewer = 0x7f040003;
        public static int ic_launcher_background = 0x7f04000a;
        public static int ic_launcher_foreground = 0x7f04000b;
        public static int icon = 0x7f04000c;
        public static int recents = 0x7f04001a;
        public static int zoom = 0x7f04001b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int btn_open = 0x7f090003;
        public static int btn_save = 0x7f090004;
        public static int btn_update = 0x7f090005;
        public static int btn_zoom = 0x7f090006;
        public static int chooser_open_attachment = 0x7f09000e;
        public static int chooser_open_pdf = 0x7f09000f;
        public static int error_extract = 0x7f090015;
        public static int error_title = 0x7f090016;
        public static int header_info = 0x7f090017;
        public static int info_dialog_content = 0x7f09001a;
        public static int info_dialog_copyright = 0x7f09001b;
        public static int info_dialog_ok = 0x7f09001c;
        public static int info_dialog_title = 0x7f09001d;
        public static int info_dialog_version = 0x7f09001e;
        public static int initial_desc = 0x7f09001f;
        public static int initial_instruction = 0x7f090020;
        public static int initial_title = 0x7f090021;
        public static int label_attachments = 0x7f090022;
        public static int label_date = 0x7f090023;
        public static int label_from = 0x7f090024;
        public static int label_original = 0x7f090025;
        public static int label_subject = 0x7f090026;
        public static int label_theme = 0x7f090027;
        public static int label_to = 0x7f090028;
        public static int loading = 0x7f090029;
        public static int log_dialog_close = 0x7f09002a;
        public static int log_dialog_title = 0x7f09002b;
        public static int log_empty = 0x7f09002c;
        public static int menu_dark_theme = 0x7f090066;
        public static int menu_info = 0x7f090067;
        public static int menu_light_theme = 0x7f090068;
        public static int menu_log = 0x7f090069;
        public static int msg_attachment_saved = 0x7f09006a;
        public static int msg_load_file_first = 0x7f09006b;
        public static int msg_no_pdf_app = 0x7f09006c;
        public static int msg_pdf_error = 0x7f09006d;
        public static int msg_pdf_saved = 0x7f09006e;
        public static int msg_use_system_print = 0x7f09006f;
        public static int no_attachments = 0x7f090071;
        public static int update_available_msg = 0x7f090080;
        public static int update_available_title = 0x7f090081;
        public static int update_btn_confirm = 0x7f090082;
        public static int update_btn_later = 0x7f090083;
        public static int update_check_close = 0x7f090084;
        public static int update_check_progress = 0x7f090085;
    }

    public static final class style {
        private style() {}
        public static int Theme_EMLviewer = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
    }
}
