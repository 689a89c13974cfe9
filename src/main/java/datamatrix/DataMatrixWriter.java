/*
 * Encodes text into a Data Matrix symbol as a BitMatrix of the requested size. encode checks the
 * arguments and reads the shape and size hints. It then runs the library's high-level encoding,
 * symbol lookup, ECC200 error correction and codeword placement into a bare data grid.
 * encodeMatrix rebuilds the printed symbol by framing each data region with solid left and bottom
 * edges and alternating top and right edges. scaleMatrix enlarges and centers the result. No state
 * is kept between calls.
 */
package datamatrix;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import com.google.zxing.qrcode.encoder.ByteMatrix;

public final class DataMatrixWriter implements Writer {

  // Scales the symbol by the largest integer factor that fits and centers it.
  private static BitMatrix scaleMatrix(ByteMatrix input, int width, int height) {
    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();
    // The output is never smaller than the symbol itself.
    int outputWidth = Math.max(width, inputWidth);
    int outputHeight = Math.max(height, inputHeight);

    // Integer scale, with the remainder split evenly as padding. For example, a 12x12 symbol at
    // 100x50 gives multiple min(8,4)=4, left padding (100-48)/2=26 and top padding (50-48)/2=1.
    int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    BitMatrix output;

    // If the requested size is smaller than the symbol, output the symbol unscaled and unpadded.
    if (height < inputHeight || width < inputWidth) {
      output = new BitMatrix(inputWidth, inputHeight);
      output.clear();
      leftPadding = 0;
      topPadding = 0;
    } else {
      output = new BitMatrix(width, height);
      output.clear();
    }

    
    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      
      for (int inputX = 0, outputX = leftPadding;
          inputX < inputWidth;
          inputX++, outputX += multiple) {
        // Each dark module fills a multiple-by-multiple block at its padded position.
        if (input.get(inputX, inputY) == 1) {
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }

    return output;
  }

  /**
   * Data coordinates (x, y) come from placement, while matrixX and matrixY track the full symbol
   * and advance extra for every inserted edge row or column. A 10x10 data region becomes a 12x12
   * region.
   */
  private static BitMatrix encodeMatrix(
      DefaultPlacement placement, SymbolInfo symbolInfo, int width, int height) {
    int symbolWidth = symbolInfo.getSymbolDataWidth();
    int symbolHeight = symbolInfo.getSymbolDataHeight();

    ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

    int matrixY = 0;

    for (int y = 0; y < symbolHeight; y++) {
      // top edge of each region: alternating pattern
      if (y % symbolInfo.matrixHeight == 0) {
        int matrixX = 0;
        for (int x2 = 0; x2 < symbolInfo.getSymbolWidth(); x2++) {
          
          matrix.set(matrixX, matrixY, x2 % 2 == 0);
          matrixX++;
        }
        matrixY++;
      }

      int matrixX = 0;
      for (int x = 0; x < symbolWidth; x++) {
        // left edge of each region: solid
        if (x % symbolInfo.matrixWidth == 0) {
          matrix.set(matrixX, matrixY, true);
          matrixX++;
        }

        matrix.set(matrixX, matrixY, placement.getBit(x, y));
        matrixX++;

        // right edge of each region: alternating pattern
        if (x % symbolInfo.matrixWidth == (symbolInfo.matrixWidth - 1)) {
          // After the last data column of each region, the edge module is dark on even data rows.
          matrix.set(matrixX, matrixY, y % 2 == 0);
          matrixX++;
        }
      }
      matrixY++;

      // bottom edge of each region: solid
      if (y % symbolInfo.matrixHeight == (symbolInfo.matrixHeight - 1)) {
        int matrixX2 = 0;
        for (int x3 = 0; x3 < symbolInfo.getSymbolWidth(); x3++) {
          matrix.set(matrixX2, matrixY, true);
          matrixX2++;
        }
        matrixY++;
      }
    }

    return scaleMatrix(matrix, width, height);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(
      String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.DATA_MATRIX) {
      throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
    }

    // Zero is allowed and yields the unscaled symbol through the small-size branch in scaleMatrix.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException(
          "Requested dimensions can't be negative: " + width + 'x' + height);
    }

    
    SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
    Dimension minSize = null;
    Dimension maxSize = null;
    if (hints != null) {
      // A hint value of the wrong type throws ClassCastException here.
      SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }
      Object obj = hints.get(EncodeHintType.MIN_SIZE);
      if (obj != null) {
        minSize = (Dimension) obj;
      }
      obj = hints.get(EncodeHintType.MAX_SIZE);
      if (obj != null) {
        maxSize = (Dimension) obj;
      }
    }

    
    
    
    
    
    String prepared = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);
    
    
    // With the final argument true, lookup throws when no symbol size within the shape and size
    // limits can hold the data.
    SymbolInfo symbolInfo = SymbolInfo.lookup(prepared.length(), shape, minSize, maxSize, true);
    
    String encoded = ErrorCorrection.encodeECC200(prepared, symbolInfo);
    // Placement covers only the data area; the region edges are added later by encodeMatrix.
    DefaultPlacement placement = new DefaultPlacement(encoded, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
    
    placement.place();
    
    return encodeMatrix(placement, symbolInfo, width, height);
  }

}
