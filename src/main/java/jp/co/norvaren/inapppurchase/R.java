package jp.co.norvaren.inapppurchase;

public final class R {
	private R() {}

	public static final class string {
		public static final int app_name = 0x7F040005;
		private string() {}
	}
}
