/*
 * Stand-in for the phone's code scanner (Google Play services and the camera), which Robolectric
 * lacks. The scan ends with what the console says the camera sees: a QR code's text, the person
 * backing out, or no scanner on this phone.
 */
package work.aasc.mobile.stubs;

import android.content.Context;
import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GmsBarcodeScanning.class, isInAndroidSdk = false)
public class ShadowGmsBarcodeScanning {
    public enum Sight { CODE, BACK_OUT, NO_SCANNER }

    public static Sight sight = Sight.NO_SCANNER;
    public static String code;

    /**
     * Unlike the real client, which opens the camera screen and ends only once the person acts,
     * this one ignores context and options (so allowed formats too) and settles the task at once
     * from sight and code.
     */
    @Implementation
    protected static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner() {
            @Override
            public Task<Barcode> startScan() {
                CancellationTokenSource backOut = new CancellationTokenSource();
                TaskCompletionSource<Barcode> scan = new TaskCompletionSource<>(backOut.getToken());
                switch (sight) {
                    case CODE: scan.setResult(qr(code)); break;
                    case BACK_OUT: backOut.cancel(); break;
                    default: scan.setException(new MlKitException("No scanner on this phone", MlKitException.CODE_SCANNER_UNAVAILABLE));
                }
                return scan.getTask();
            }

            @Override
            public Feature[] getOptionalFeatures() {
                return new Feature[0];
            }
        };
    }

    private static Barcode qr(String text) {
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(
                BarcodeSource.class.getClassLoader(), new Class<?>[] {BarcodeSource.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getFormat": return Barcode.FORMAT_QR_CODE;
                        case "getValueType": return Barcode.TYPE_TEXT;
                        case "getRawValue":
                        case "getDisplayValue": return text;
                        case "getRawBytes": return text.getBytes();
                        default: return null;
                    }
                });
        return new Barcode(source);
    }
}
