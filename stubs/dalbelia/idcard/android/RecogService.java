// Stand-in for the ID-card OCR SDK's RecogService (bound by the app; its binder recognises a card
// image). Each request is first authorised by the check of AuthService, its superclass, on this
// service's own context (so the licence check stays in force: with no licence it refuses and
// nothing is read); then the engine, a device, loads the image file and reads the card that a run
// or test sets through setSimulatedCard (field names and values, the first being the card type's
// name); with no card it answers -6 (no card found).
package dalbelia.idcard.android;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;

public class RecogService extends AuthService {
    public static int nMainID = 2;
    public static boolean isRecogByPath;
    public static boolean isOnlyReadSDAuthmodeLSC;

    private static volatile String[][] simulatedCard;

    public static void setSimulatedCard(String[] fieldNames, String[] values) {
        simulatedCard = fieldNames == null ? null : new String[][] {fieldNames, values};
    }

    private final recogBinder binder = new recogBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class recogBinder extends Binder {
        public ResultMessage getRecogResult(RecogParameterMessage p) {
            ResultMessage r = new ResultMessage();
            AuthParameterMessage auth = new AuthParameterMessage();
            auth.sn = p.sn;
            auth.authfile = p.authfile;
            auth.devcode = p.devcode;
            r.ReturnAuthority = new authBinder().getIDCardAuth(auth);
            if (r.ReturnAuthority != 0) {
                return r;
            }
            r.ReturnInitIDCard = 0;
            r.ReturnLoadImageToMemory = p.lpFileName != null && new File(p.lpFileName).isFile() ? 0 : 1;
            if (r.ReturnLoadImageToMemory != 0) {
                return r;
            }
            String[][] card = simulatedCard;
            if (card == null) {
                r.ReturnRecogIDCard = -6;
                return r;
            }
            r.ReturnRecogIDCard = p.nMainID;
            r.GetFieldName = card[0].clone();
            r.GetRecogResult = card[1].clone();
            return r;
        }
    }
}
