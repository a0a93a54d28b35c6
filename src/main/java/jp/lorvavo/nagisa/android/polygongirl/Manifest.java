package jp.lorvavo.nagisa.android.polygongirl;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The value is this application's package name followed by a fixed suffix.
         */
        public static final String C2D_MESSAGE="jp.lorvavo.nagisa.android.polygongirl.permission.C2D_MESSAGE";
    }
}
