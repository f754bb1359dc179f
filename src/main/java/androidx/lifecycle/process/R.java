package androidx.lifecycle.process;

public final class R {
    private R() {
    }

    public static final class id {
        public static int view_tree_lifecycle_owner = 2131165359;

        private id() {
        }
    }
}
