/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package bratelor.com.myjewelleryapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "bratelor.com.myjewelleryapp.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "bratelor.com.myjewelleryapp.permission.RECEIVE_ADM_MESSAGE";
    }
}
