package pl.dortanex.mpos.communication.bluetooth.android;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int app_name = 2131886111;
        private string() {
        }
    }
}
