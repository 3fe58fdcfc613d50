package com.brirorio.pdfatelier;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ink = 2131034223;
        public static int mint = 2131035009;
        public static int paper = 2131035067;
        public static int sky = 2131035082;
        public static int white = 2131035091;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_brirorio_pdf_background = 2131165362;
        public static int ic_brirorio_pdf_foreground = 2131165363;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_brirorio_pdf = 2131558400;
        public static int ic_brirorio_pdf_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int admob_banner_ad_unit_id = 2131689499;
        public static int app_name = 2131689501;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MyApplication = 2131755857;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;

        private xml() {
        }
    }
}
