/*
 * Implements the ZXing Writer interface for Aztec codes. encode reads the charset,
 * error-correction percent and layer count from the hints, defaulting to ISO-8859-1, 33 and 0.
 * encodeInternal rejects other formats and runs ZXing's Aztec Encoder on the content bytes.
 * buildMatrix then scales the module grid into an output matrix at least the requested size,
 * centred with a whole-number scale.
 */
package barcode.aztec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;

import com.google.zxing.common.BitMatrix;

public final class AztecWriter implements Writer {
    private static BitMatrix encodeInternal(String contents, BarcodeFormat barcodeFormat, int width, int height, Charset charset, int errorCorrection, int layers) {
        if (barcodeFormat != BarcodeFormat.AZTEC) {
            throw new IllegalArgumentException("Can only encode AZTEC, but got " + String.valueOf(barcodeFormat));
        }
        return buildMatrix(Encoder.encode(contents.getBytes(charset), errorCorrection, layers), width, height);
    }

    private static BitMatrix buildMatrix(AztecCode aztecCode, int width, int height) {
        BitMatrix matrix = aztecCode.getMatrix();
        if (matrix == null) {
            throw new IllegalStateException();
        }
        int codeWidth = matrix.getWidth();
        int codeHeight = matrix.getHeight();
        // Requested sizes smaller than the code are raised to the code size, so the scale factor
        // is always at least 1.
        int outputWidth = Math.max(width, codeWidth);
        int outputHeight = Math.max(height, codeHeight);
        // For example, a 23x23 code at a requested 100x80 gives a scale of min(4, 3), which is 3,
        // a left padding of (100-69)/2, which is 15, and a top padding of (80-69)/2, which is 5.
        int multiple = Math.min(outputWidth / codeWidth, outputHeight / codeHeight);
        int leftPadding = (outputWidth - (codeWidth * multiple)) / 2;
        int topPadding = (outputHeight - (codeHeight * multiple)) / 2;
        BitMatrix bitMatrix = new BitMatrix(outputWidth, outputHeight);
        int inputY = 0;
        int outputY = topPadding;
        while (inputY < codeHeight) {
            int inputX = 0;
            int outputX = leftPadding;
            while (inputX < codeWidth) {
                if (matrix.get(inputX, inputY)) {
                    // Each dark module becomes a filled block of scale by scale pixels. Light
                    // modules and the padding stay unset.
                    bitMatrix.setRegion(outputX, outputY, multiple, multiple);
                }
                inputX++;
                outputX += multiple;
            }
            inputY++;
            outputY += multiple;
        }
        return bitMatrix;
    }

    @Override // zxing.Writer
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        // Passing null hints makes every default apply.
        return encode(contents, format, width, height, null);
    }

    @Override // zxing.Writer
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
        Charset charset = StandardCharsets.ISO_8859_1;
        int eccPercent = 33;
        int layers = 0;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                // Hint values are read through toString, so a name string or another object with
                // that string form works. A non-numeric error-correction or layer hint makes
                // parseInt throw NumberFormatException.
                charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
                layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
            }
        }
        return encodeInternal(contents, format, width, height, charset, eccPercent, layers);
    }
}
