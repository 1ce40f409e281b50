package ch.plum.bioshockinfiniterecomp;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background;

        private color() {}

        static {
            ic_launcher_background = 0x7f010000;
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground;
        public static int plum_productions_logo;

        private drawable() {}

        static {
            ic_launcher_foreground = 0x7f020000;
            plum_productions_logo = 0x7f020001;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        private mipmap() {}

        static {
            ic_launcher = 0x7f030000;
        }
    }

    public static final class string {
        public static int app_subtitle;
        public static int app_subtitle_lazy;
        public static int btn_back;
        public static int btn_cancel;
        public static int btn_clear_jit;
        public static int btn_clear_jit_size;
        public static int btn_copy_log;
        public static int btn_download_turnip;
        public static int btn_export_log;
        public static int btn_import;
        public static int btn_import_driver;
        public static int btn_pick_folder;
        public static int btn_pick_zip;
        public static int btn_play;
        public static int btn_quit;
        public static int btn_reimport;
        public static int btn_remove_driver;
        public static int btn_remove_turnip;
        public static int btn_settings;
        public static int btn_update_turnip;
        public static int checking;
        public static int data_present;
        public static int drv_crash_fallback;
        public static int drv_custom_label;
        public static int drv_custom_none;
        public static int drv_dd_installed;
        public static int drv_dd_removed;
        public static int drv_downloading;
        public static int drv_downloading_progress;
        public static int drv_err_invalid;
        public static int drv_err_min_api;
        public static int drv_err_missing_lib;
        public static int drv_err_network;
        public static int drv_err_no_so;
        public static int drv_err_not_arm64;
        public static int drv_err_page_size;
        public static int drv_err_read;
        public static int drv_err_sha256;
        public static int drv_err_too_large;
        public static int drv_imported;
        public static int drv_importing;
        public static int drv_mode_auto;
        public static int drv_mode_system;
        public static int drv_mode_turnip;
        public static int drv_mode_turnip_none;
        public static int drv_removed;
        public static int drv_verifying;
        public static int imp_cancelled;
        public static int imp_done;
        public static int imp_failed;
        public static int imp_incomplete;
        public static int imp_no_exe_dir;
        public static int imp_no_exe_zip;
        public static int imp_no_space;
        public static int import_eta;
        public static int import_info;
        public static int import_progress;
        public static int jit_cleared;
        public static int log_copied;
        public static int log_export_failed;
        public static int log_exported;
        public static int log_exporting;
        public static int need_game;
        public static int no_picker;
        public static int plum_logo_desc;
        public static int ready_detail;
        public static int set_aspect;
        public static int set_aspect_vals;
        public static int set_driver;
        public static int set_driver_vals;
        public static int set_fps;
        public static int set_fps_vals;
        public static int set_gyro;
        public static int set_gyro_inv;
        public static int set_gyro_inv_vals;
        public static int set_gyro_sens;
        public static int set_gyro_sens_vals;
        public static int set_gyro_vals;
        public static int set_lang;
        public static int set_lang_vals;
        public static int set_log;
        public static int set_log_vals;
        public static int set_preset;
        public static int set_preset_vals;
        public static int set_res;
        public static int set_res_vals;
        public static int set_touch;
        public static int set_touch_vals;
        public static int setting_line;
        public static int settings_note;
        public static int starting_game;
        public static int status_counting;
        public static int status_import_failed;
        public static int status_importing;
        public static int status_none;
        public static int status_ready;
        public static int touch_power;
        public static int touch_strike;
        public static int version;

        private string() {}

        static {
            app_subtitle = 0x7f040000;
            app_subtitle_lazy = 0x7f040001;
            btn_back = 0x7f040002;
            btn_cancel = 0x7f040003;
            btn_clear_jit = 0x7f040004;
            btn_clear_jit_size = 0x7f040005;
            btn_copy_log = 0x7f040006;
            btn_download_turnip = 0x7f040007;
            btn_export_log = 0x7f040008;
            btn_import = 0x7f040009;
            btn_import_driver = 0x7f04000a;
            btn_pick_folder = 0x7f04000b;
            btn_pick_zip = 0x7f04000c;
            btn_play = 0x7f04000d;
            btn_quit = 0x7f04000e;
            btn_reimport = 0x7f04000f;
            btn_remove_driver = 0x7f040010;
            btn_remove_turnip = 0x7f040011;
            btn_settings = 0x7f040012;
            btn_update_turnip = 0x7f040013;
            checking = 0x7f040014;
            data_present = 0x7f040015;
            drv_crash_fallback = 0x7f040016;
            drv_custom_label = 0x7f040017;
            drv_custom_none = 0x7f040018;
            drv_dd_installed = 0x7f040019;
            drv_dd_removed = 0x7f04001a;
            drv_downloading = 0x7f04001b;
            drv_downloading_progress = 0x7f04001c;
            drv_err_invalid = 0x7f04001d;
            drv_err_min_api = 0x7f04001e;
            drv_err_missing_lib = 0x7f04001f;
            drv_err_network = 0x7f040020;
            drv_err_no_so = 0x7f040021;
            drv_err_not_arm64 = 0x7f040022;
            drv_err_page_size = 0x7f040023;
            drv_err_read = 0x7f040024;
            drv_err_sha256 = 0x7f040025;
            drv_err_too_large = 0x7f040026;
            drv_imported = 0x7f040027;
            drv_importing = 0x7f040028;
            drv_mode_auto = 0x7f040029;
            drv_mode_system = 0x7f04002a;
            drv_mode_turnip = 0x7f04002b;
            drv_mode_turnip_none = 0x7f04002c;
            drv_removed = 0x7f04002d;
            drv_verifying = 0x7f04002e;
            imp_cancelled = 0x7f04002f;
            imp_done = 0x7f040030;
            imp_failed = 0x7f040031;
            imp_incomplete = 0x7f040032;
            imp_no_exe_dir = 0x7f040033;
            imp_no_exe_zip = 0x7f040034;
            imp_no_space = 0x7f040035;
            import_eta = 0x7f040036;
            import_info = 0x7f040037;
            import_progress = 0x7f040038;
            jit_cleared = 0x7f040039;
            log_copied = 0x7f04003a;
            log_export_failed = 0x7f04003b;
            log_exported = 0x7f04003c;
            log_exporting = 0x7f04003d;
            need_game = 0x7f04003e;
            no_picker = 0x7f04003f;
            plum_logo_desc = 0x7f040040;
            ready_detail = 0x7f040041;
            set_aspect = 0x7f040042;
            set_aspect_vals = 0x7f040043;
            set_driver = 0x7f040044;
            set_driver_vals = 0x7f040045;
            set_fps = 0x7f040046;
            set_fps_vals = 0x7f040047;
            set_gyro = 0x7f040048;
            set_gyro_inv = 0x7f040049;
            set_gyro_inv_vals = 0x7f04004a;
            set_gyro_sens = 0x7f04004b;
            set_gyro_sens_vals = 0x7f04004c;
            set_gyro_vals = 0x7f04004d;
            set_lang = 0x7f04004e;
            set_lang_vals = 0x7f04004f;
            set_log = 0x7f040050;
            set_log_vals = 0x7f040051;
            set_preset = 0x7f040052;
            set_preset_vals = 0x7f040053;
            set_res = 0x7f040054;
            set_res_vals = 0x7f040055;
            set_touch = 0x7f040056;
            set_touch_vals = 0x7f040057;
            setting_line = 0x7f040058;
            settings_note = 0x7f040059;
            starting_game = 0x7f04005a;
            status_counting = 0x7f04005b;
            status_import_failed = 0x7f04005c;
            status_importing = 0x7f04005d;
            status_none = 0x7f04005e;
            status_ready = 0x7f04005f;
            touch_power = 0x7f040060;
            touch_strike = 0x7f040061;
            version = 0x7f040062;
        }
    }
}
