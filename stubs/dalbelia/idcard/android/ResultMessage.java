// Stand-in for the ID-card OCR SDK's ResultMessage: the codes of each stage of a recognition
// (licence, engine start, image load, recognition: the recognised card type when above 0) and the
// recognised fields, by name.
package dalbelia.idcard.android;

public class ResultMessage {
    public int ReturnAuthority = -1;
    public int ReturnInitIDCard = -1;
    public int ReturnLoadImageToMemory = -1;
    public int ReturnRecogIDCard;
    public String[] GetFieldName = {};
    public String[] GetRecogResult = {};
}
