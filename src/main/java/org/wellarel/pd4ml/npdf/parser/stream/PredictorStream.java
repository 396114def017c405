package org.wellarel.pd4ml.npdf.parser.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;

import org.wellarel.pd4ml.npdf.parser.EncryptionException;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;

/**
 * This class applies a predictor to the data inside its source
 * it is designed to sit on top of a FlateDecode stream.
 */
public class PredictorStream extends PdfStream {

    private int predictor;
    private int colors;
    private int bitsPerComponent;
    private int columns;
    protected int bytesPerPixel;
    protected int bytesPerRow;


    /**
     * Pass this the source stream which is typically a FlateDecode stream and the params dictionary.
     */
    public PredictorStream(PdfStream source, PdfDictionary params) throws Exception {
        // first determine the predictor
        PdfNumber predictorObj = (PdfNumber)params.get("Predictor");
        if (predictorObj== null)
            predictor = 1;
        else
            predictor = predictorObj.value;
        if(predictor <= 1)
           predictor = 1;

        // can support no prediction and PNG filters only
        if (predictor > 2 && (predictor < 10 || predictor > 15)) {
            throw new EncryptionException("unsupported predictor: " + predictor);
        }

        this.source = source;
        this.params = params;

        PdfNumber colorsObj = (PdfNumber)params.get("Colors");
        if (colorsObj== null)
            colors = 1;
        else
            colors = colorsObj.value;

        PdfNumber bpcObj = (PdfNumber)params.get("BitsPerComponent");
        if (bpcObj== null)
            bitsPerComponent = 8;
        else
            bitsPerComponent = bpcObj.value;

        PdfNumber columnsObj = (PdfNumber)params.get("Columns");
        if (columnsObj== null)
            columns = 1;
        else
            columns = columnsObj.value;

        bytesPerPixel = ((colors * bitsPerComponent) + 7) >> 3;
        bytesPerRow = ((columns * colors * bitsPerComponent) + 7) >> 3;

        // take the raw data from the source stream without decoding the source stream
        data = source.data;
        start = 0;
        length = source.length;
        end = source.length;
    }

    /**
     * Override the decode method so that predictor decoding is performed.
     */
    public byte[] decode() {
        if (source != null && !decoded) {
            data = source.decode();
        }
        if (!decoded) {
            try {
                data = applyPredictor();
                length = data.length;
                end = start + length;
            } catch (Exception ex) {
                length = data.length;
                end = start + length;
                ex.printStackTrace();
            }
            decoded = true;
        }
        return (data);
    }


    /**
     * Apply the image predictor to the flate encoded stream data.
     */
    public byte[] applyPredictor() throws IOException, DataFormatException {
        if (predictor <= 2) {
            // data for predictor 1 (no prediction) and 2 is returned unchanged
            return source.data;
        }
        // PNG prediction
        // The image data passed through the FlateDecode filter is treated as a sequence of bytes.
        // For PNG prediction, this sequence of bytes is divided into rows of width pixel samples,
        // with each pixel consisting of colors samples. The colors and bitsPerComponent values are
        // used to divide the encoded bytes into individual samples. Since a byte may not contain an
        // integral number of samples, the width is used as the length of a row in bytes:
        // ((colors * bitsPerComponent * width + 7) / 8). Each row of samples
        // is preceded by a filter byte.

        List result = new ArrayList();
        byte[] last = null;
        int rowLength = (int) Math.ceil(columns * colors * bitsPerComponent / 8.0);
        // handle each row
        
        while (true) {
            if (source.available() < 1 + rowLength) {
                break;
            }
            int filterType = source.read() & 0xFF;
            byte[] cur = source.readBytes(rowLength);
            switch (filterType) {
                // no prediction
                case 0:
                    break;
                case 1:
                    unfilterSub(cur);
                    break;
                case 2:
                    unfilterUp(cur, last);
                    break;
                case 3:
                    unfilterAverage(cur, last);
                    break;
                case 4:
                    unfilterPaeth(cur, last);
                    break;
                default:
                    break;
            }
            result.add(cur);
            last = cur;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Iterator it = result.iterator();
        while (it.hasNext()) {
            byte[] b = (byte[]) it.next();
            baos.write(b);
        }
        return baos.toByteArray();
    }


    /**
     * Sub unfilter: each byte gets the corresponding byte of the pixel to its left added.
     * The bytes of the first pixel in a row have no pixel to the left and stay unchanged.
     */
    protected void unfilterSub(byte[] row) {
        // first work out how many bytes per pixel
        int pixelBytes = (int) Math.ceil((double) (bitsPerComponent * colors) / 8.0);
        for (int i = 0; i < row.length; i++) {
            int iPrior = (i - pixelBytes);
            if (iPrior >= 0) {
                row[i] += row[iPrior];
            }
        }
    }


    /**
     * Up unfilter: each byte is simply the current value plus the value of the byte above.
     */
    protected void unfilterUp(byte[] row, byte[] previous) {
        if (previous == null)
            return;
        
        for (int i = 0; i < row.length; i++) {
            row[i] += previous[i];
        }
    }


    /**
     * Average unfilter: each byte gets the average of the pixel to the left and the pixel above
     * added. If either is missing a zero is used.
     */
    protected void unfilterAverage(byte[] row, byte[] previous) {
        // first work out how many bytes per pixel
        int pixelBytes = (int) Math.ceil((double) (bitsPerComponent * colors) / 8.0);
        for (int i = 0; i < row.length; i++) {
            int left = 0;
            int up = 0;
            int iPrior = (i - pixelBytes);
            if (iPrior >= 0) {
                left = row[iPrior] & 0xFF;
            }
            if (previous != null)
                up = previous[i] & 0xFF;
            row[i] += (byte)Math.floor((double)(left + up) / 2D);
        }
    }


    /**
     * Paeth unfilter: each byte gets the Paeth predictor of the pixel to the left, the one above
     * and the one to the upper left added. If pixels are missing 0 is used as the value.
     */
    protected void unfilterPaeth(byte[] row, byte[] previous) {
        // first work out how many bytes per pixel
        int pixelBytes = (int) Math.ceil((double) (bitsPerComponent * colors) / 8.0);
        for (int i = 0; i < row.length; i++) {
            int left = 0;
            int up = 0;
            int upperLeft = 0;
            int iPrior = (i - pixelBytes);
            if (iPrior >= 0) {
                left = row[iPrior] & 0xFF;
            }
            if (previous != null) {
                up = previous[i] & 0xFF;
            }
            if (iPrior >= 0 && previous != null) {
                upperLeft = previous[iPrior] & 0xFF;
            }
            row[i] += (byte) paethPredictor(left, up, upperLeft);
        }
    }


    /**
     * A formula used to calculate the Paeth predictor for the paeth PNG decoder.
     */
    protected int paethPredictor(int left, int up, int upperLeft) {
        int p = left + up - upperLeft;
        int pa = Math.abs(p - left);
        int pb = Math.abs(p - up);
        int pc = Math.abs(p - upperLeft);

        if (pa <= pb && pa <= pc) {
            return (left);
        } else if (pb <= pc) {
            return (up);
        } else {
            return (upperLeft);
        }
    }

}
