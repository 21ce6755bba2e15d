package live.ayatquran.app;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int colorAccent=0x7f05002b;

		public static int colorPrimary=0x7f05002c;

		public static int colorPrimaryDark=0x7f05002d;

		public static int gold=0x7f050036;

		public static int iconBackground=0x7f050039;

		public static int night=0x7f050046;
	}

	public static final class drawable {
		private drawable() {}

		public static int ic_launcher_foreground=0x7f070060;

		/** Notification small icon. */
		public static int ic_launcher_monochrome=0x7f070061;

		public static int splash=0x7f070070;
	}

	public static final class layout {
		private layout() {}

		public static int activity_main=0x7f0b001c;
	}

	public static final class mipmap {
		public static int ic_launcher=0x7f0c0000;

		public static int ic_launcher_round=0x7f0c0001;

		private mipmap() {}
	}

	public static final class string {
		private string() {}

		public static int app_name=0x7f0d001c;

		/** Reciter-download notification channel. */
		public static int channel_downloads=0x7f0d0024;

		/** Playback notification channel. */
		public static int channel_playback=0x7f0d0025;

		public static int custom_url_scheme=0x7f0d0026;

		public static int download_done=0x7f0d0027;

		public static int download_running=0x7f0d0028;

		/** Media notification buttons. */
		public static int media_next=0x7f0d0029;

		public static int media_pause=0x7f0d002a;

		public static int media_play=0x7f0d002b;

		public static int media_prev=0x7f0d002c;

		public static int package_name=0x7f0d002e;

		public static int title_activity_main=0x7f0d0031;
	}

	public static final class style {
		private style() {}

		public static int AppTheme=0x7f0e0005;

		public static int AppTheme_NoActionBar=0x7f0e0006;

		public static int AppTheme_NoActionBarLaunch=0x7f0e0007;
	}

	public static final class xml {
		private xml() {}

		public static int backup_rules=0x7f100000;

		public static int config=0x7f100001;

		public static int data_extraction_rules=0x7f100002;

		public static int file_paths=0x7f100003;
	}
}
