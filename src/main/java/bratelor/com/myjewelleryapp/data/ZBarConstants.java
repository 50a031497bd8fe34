/*
 * Shared string keys, each equal to its constant's own name, for scan modes, results, result type
 * and error details.
 */
package bratelor.com.myjewelleryapp.data;

public interface ZBarConstants  {
    public static final String SCAN_MODES = "SCAN_MODES";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
    public static final String ERROR_INFO = "ERROR_INFO";
}
