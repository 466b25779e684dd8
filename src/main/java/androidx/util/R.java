package androidx.util;

public final class R {

    private R() { /* empty */ }

	public static final class string {
		private string() { /* empty */ }

		public static final int app_name = 0x7f0c00a9;
	}

	public static final class style {
		private style() { /* empty */ }

		public static final int AppBaseTheme = 0x7f0d0005;
		public static final int AppTheme = 0x7f0d0006;
	}
}
