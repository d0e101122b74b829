package cat.xoriguer.trucades;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050038;
        public static int xoriguer_fons = 0x7f05005d;
        public static int xoriguer_inici_fons = 0x7f05005e;
        private color() {}
    }

    public static final class drawable {
        public static int ic_afegeix = 0x7f07005a;
        public static int ic_bluetooth = 0x7f07005b;
        public static int ic_canvia = 0x7f070062;
        public static int ic_combina = 0x7f070063;
        public static int ic_launcher_background = 0x7f070064;
        public static int ic_launcher_foreground = 0x7f070065;
        public static int ic_mic_off = 0x7f070066;
        public static int ic_missatge = 0x7f070067;
        public static int ic_pausa = 0x7f070068;
        public static int ic_penja = 0x7f070069;
        public static int ic_stat_trucada = 0x7f07006a;
        public static int ic_teclat = 0x7f07006b;
        public static int ic_truca = 0x7f07006c;
        public static int ic_volum = 0x7f07006d;
        public static int splash = 0x7f07007c;
        public static int splash_icona = 0x7f07007d;
        private drawable() {}
    }

    public static final class font {
        public static int montserrat = 0x7f080000;
        private font() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
        private mipmap() {}
    }

    public static final class string {
        public static int afegeix = 0x7f0e001b;
        public static int altaveu = 0x7f0e001c;
        public static int altra_en_curs = 0x7f0e001d;
        public static int altra_en_espera = 0x7f0e001e;
        public static int amaga = 0x7f0e001f;
        public static int app_name = 0x7f0e0021;
        public static int audio = 0x7f0e0022;
        public static int auricular = 0x7f0e0023;
        public static int auriculars_cable = 0x7f0e0024;
        public static int bluetooth = 0x7f0e0025;
        public static int canal_curs = 0x7f0e002d;
        public static int canal_entrants = 0x7f0e002e;
        public static int cancela = 0x7f0e002f;
        public static int canvia = 0x7f0e0030;
        public static int combina = 0x7f0e0031;
        public static int conferencia = 0x7f0e0032;
        public static int custom_url_scheme = 0x7f0e0033;
        public static int en_curs = 0x7f0e0034;
        public static int en_espera = 0x7f0e0035;
        public static int envia = 0x7f0e0036;
        public static int escriu_missatge = 0x7f0e0037;
        public static int espera = 0x7f0e0038;
        public static int missatge = 0x7f0e0039;
        public static int msg1 = 0x7f0e003a;
        public static int msg2 = 0x7f0e003b;
        public static int msg3 = 0x7f0e003c;
        public static int numero_ocult = 0x7f0e003e;
        public static int package_name = 0x7f0e003f;
        public static int penja = 0x7f0e0040;
        public static int penja_i_respon = 0x7f0e0041;
        public static int penjant = 0x7f0e0042;
        public static int rebutja = 0x7f0e0043;
        public static int repren = 0x7f0e0044;
        public static int respon = 0x7f0e0045;
        public static int silencia = 0x7f0e0047;
        public static int sortida_audio = 0x7f0e0048;
        public static int teclat = 0x7f0e004a;
        public static int title_activity_main = 0x7f0e004b;
        public static int tria_sim = 0x7f0e004c;
        public static int trucada_entrant = 0x7f0e004d;
        public static int trucada_finalitzada = 0x7f0e004e;
        public static int trucant = 0x7f0e004f;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        public static int Trucada = 0x7f0f0120;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        private xml() {}
    }
}
