package teltato.printer.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.nio.ByteBuffer;

import teltato.printer.TeltaTo;

/**
 * create bitmap data for printer
 */
public final class BitmapManager {
    private static final String TAG = BitmapManager.class.getSimpleName();
    private static final boolean D = TeltaTo.D;

    /*
     * 이미지 출력 모드.
     * GS v 0 래스터 모드 또는 ESC * 비트 이미지(8도트/24도트) 모드를 사용한다.
     */
    public static final int MODE_GSV0 = 0;          // GS v 0 래스터 모드
    public static final int MODE_ESC_8DOT = 8;      // ESC * 8도트 모드
    public static final int MODE_ESC_24DOT = 24;    // ESC * 24도트 모드

    // RGB565 에서 RGB888 로 변환하는 쉬프트 계산 코드 (R).
    private static int r(int color_rgb16) {
        // The 5 red bits move to the top of a byte and half a step is added. 0xF800 gives 0xF8 + 4
        // = 252, so red never reaches 255.
        return ((color_rgb16 & 0xF800) >> 8) + 4;
    }

    // RGB565 에서 RGB888 로 변환하는 쉬프트 계산 코드 (G).
    private static int g(int color_rgb16) {
        // Green has six bits, so half a step is 2. 0x07E0 gives 0xFC + 2 = 254.
        return ((color_rgb16 & 0x07E0) >> 3) + 2;
    }

    // RGB565 에서 RGB888 로 변환하는 쉬프트 계산 코드 (B).
    private static int b(int color_rgb16) {
        // Blue sits in the low 5 bits, so it is shifted left. 0x001F gives 0xF8 + 4 = 252.
        return ((color_rgb16 & 0x001F) << 3) + 4;
    }

    // 두개의 바이트를 연결하여 INT값으로 변환해 리턴.
    private static int word(byte highbyte, byte lowbyte) {
        int hi = highbyte & 0xff;
        int lo = lowbyte & 0xff;
        return (hi << 8) | lo;
    }

    /**
     * 이미지를 지정된 가로 폭으로 축소했을 때의 세로 길이를 리턴한다.
     * 지정된 폭이 이미지 폭보다 크거나 같으면 원래 높이를 리턴한다.
     *
     * @param bitmap 처리할 이미지
     * @param bitmapWidth 출력할 가로 폭
     * @return 출력될 라인 개수
     */
    public static int getBitmapHeight(Bitmap bitmap, int bitmapWidth) {
        int widthOfImage = bitmap.getWidth();
        int heightOfImage = bitmap.getHeight();

        int percent = 1;

        if (bitmapWidth < widthOfImage) {
            // Scaling truncates to whole percent. Width 1000 to 576 gives 57 percent, so height
            // 800 becomes 456. If bitmapWidth * 100 is below the image width, the result is 0.
            percent = (bitmapWidth * 100) / widthOfImage;
            heightOfImage *= percent;
            heightOfImage /= 100;
        }
        return heightOfImage;
    }

    public static byte[] bitmap2printerData(
            Bitmap bitmap, int widthOfPrinter, int autoLevel, int mode, boolean isDithering) {
        boolean doAutoLevel;
        int depth;

        // 10000 이상이면 자동 레벨링을 사용하고, 나머지 값을 흑백 기준 레벨로 사용한다.
        if (autoLevel >= 10000) {
            doAutoLevel = true;
            // Leveling pairs with 2-level quantizing (depth 1); otherwise dithering uses 4 levels
            // (depth 2). For example, 10050 means leveling on with a threshold of 50 percent.
            depth = 1;
            autoLevel -= 10000;
        } else {
            doAutoLevel = false;
            depth = 2;
        }

        // makeMonoGsvData treats pointColor 0 as "print every pixel". A value of 1 instead gives a
        // cut-off of 2 out of 255.
        if (autoLevel == 0) {
            autoLevel = 1;
        }

        int height = getBitmapHeight(bitmap, widthOfPrinter);
        byte[] prnData = null;

        // 1. Bitmap을 PrinterData의 형태, 즉, 회색음영(GrayScale)의 값으로 바꾸어서 리턴받는다.
        if (isDithering) {
            // Gray conversion, leveling and diffusion happen only on this path. The other path
            // thresholds the scaled RGB channels directly.
            prnData = bitmap2Bytes(bitmap, widthOfPrinter, height, true);
            convertToGray(prnData, widthOfPrinter, height, doAutoLevel);

            // 2. Grayscale 로 변환된 이미지에 Dither 디퓨전 처리를 수행함
            makeDiffusionImageData(prnData, widthOfPrinter, height, depth);
        } else {
            prnData = bitmap2Bytes(bitmap, widthOfPrinter, height, false);
        }

        // 3. 회색음영(GrayScale), 즉 255의 색상 범위의 데이터를 printer용 흑백 데이터로 변환
        switch (mode) {
            case MODE_ESC_8DOT:
            case MODE_ESC_24DOT:
                prnData = makeMonoImageData(prnData, widthOfPrinter, height, autoLevel, mode);
                break;
            default:
                // Any mode other than the two ESC * modes, MODE_GSV0 included, returns bare raster
                // bytes without a GS v 0 header.
                prnData = makeMonoGsvData(prnData, widthOfPrinter, height, autoLevel, false);
                break;
        }

        return prnData;
    }

    private static byte[] bitmap2Bytes(Bitmap bitmap, int destWidth, int destHeight, boolean filtering) {
        // 1. 대상 Bitmap 이미지를 프린터 출력용 이미지의 크기 (1Line*X라인)에 맞게 스케일 멤버를 변환시킨다.
        Bitmap scaledImage1 = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, filtering);

        // 2. Alpha(알파) 값을 변환시키기 위해서 별도의 Canvas + Bitmap 을 새로이 만들고,
        //    시용할 Canvas 객체에 Bitmap을 지정한다.
        Bitmap scaledImage2 = Bitmap.createBitmap(
                scaledImage1.getWidth(), scaledImage1.getHeight(), Bitmap.Config.RGB_565);
        Paint bitmapPaint = new Paint();
        bitmapPaint.setDither(false);

        // 3. 실제로 Alpha 채널을 변경시키는 작업
        Paint mPaint = new Paint();
        mPaint.setColor(Color.WHITE);    // 배경 색상을 지정할 것!

        Canvas mCanvas = new Canvas();
        mCanvas.setBitmap(scaledImage2);
        // Fill with white first. RGB_565 has no alpha, so transparent source pixels come out white
        // (no dot) rather than black.
        mCanvas.drawRect(0, 0, destWidth, destHeight, mPaint);
        mCanvas.drawBitmap(scaledImage1, 0, 0, bitmapPaint);

        // 4. 원본 이미지가 새롭게 생성하면 Bitmap 날림.
        if (scaledImage1.hashCode() != bitmap.hashCode()) {
            // Recycle only a real copy. createScaledBitmap can return the caller's own bitmap when
            // no scaling is needed, and that bitmap must stay usable.
            scaledImage1.recycle();
            scaledImage1 = null;
        }

        // 5. 알파값이 변경된 이미지를 byte 다중 버퍼에 담는다.
        if (D) {
            Log.i(TAG, "source image has alpha channel. " +
                    "( converted to RGB565: 16bit )");
        }

        // RGB_565 takes 2 bytes per pixel. copyPixelsToBuffer throws if the buffer is smaller than
        // the pixel data.
        ByteBuffer dataRgb = ByteBuffer.allocate(destWidth * destHeight * 2);
        scaledImage2.copyPixelsToBuffer(dataRgb);

        if (D) Log.i(TAG, "scaledImage " + scaledImage2.getConfig());

        // 6. RGB565 서식의 Bitmap을 해제.
        if (bitmap.hashCode() != scaledImage2.hashCode()) {
            scaledImage2.recycle();
            scaledImage2 = null;
        }

        // copyPixelsToBuffer advanced the position. Rewinding makes remaining() the full byte
        // count, destWidth * destHeight * 2.
        dataRgb.position(0);
        byte[] prnData = byteBuffer2Bytes(dataRgb, dataRgb.remaining(), destWidth, destHeight);

        // 캐시메모리 해제 목적에 맞게 맞게 순차적으로 null로 변경 시킨다.
        dataRgb.clear();
        dataRgb = null;

        if (D) Log.i(TAG, "prnDataSize " + prnData.length + "[" + prnData.length + "]");

        return prnData;
    }

    /*
     * ByteBuffer 객체의 데이터를 byte Array로 변환시킨다.
     * RGB 888 의 데이터를 얻기 위함.
     */
    public static byte[] byteBuffer2Bytes(
            ByteBuffer byteBuffer, int rgb16_byte_size, int widthOfImage, int heightOfImage) {
        // Each pixel becomes 4 bytes: R, G, B, 0xFF. rgb16_byte_size must not exceed widthOfImage
        // * heightOfImage * 2, or the writes run past this array.
        byte[] prnData = new byte[widthOfImage * heightOfImage * 4];

        /*
         * Bitmap 으로 부터 얻어온 ByteBuffer 는 RGB565 이다.
         * 현재 알파 채널이 없는 이미지만을 표시하는 작업이므로
         * 알파 채널값을 0xFF 로 채움.
         */
        int prnDataIdx = 0;
        for (int bytePerRgb = 0; bytePerRgb < rgb16_byte_size; bytePerRgb += 2) {
            // The second byte of each pair is the high byte, so the buffer must hold the low byte
            // first. Absolute get() makes the buffer position irrelevant here.
            int worded_rgb_value = word(byteBuffer.get(bytePerRgb + 1), byteBuffer.get(bytePerRgb));
            int r_value = r(worded_rgb_value);
            int g_value = g(worded_rgb_value);
            int b_value = b(worded_rgb_value);
            prnData[prnDataIdx++] = (byte) r_value;
            prnData[prnDataIdx++] = (byte) g_value;
            prnData[prnDataIdx++] = (byte) b_value;
            prnData[prnDataIdx++] = (byte) 0xFF;    // alpha value!
        } // for-loop

        return prnData;
    }

    /*
     * byte 값을 부호 없는 0~255 의 int 값으로 변환한다.
     */
    static int byte2Int(byte value) {
        return value & 0xFF;
    }

    /**
     * RGB888 이미지의 데이터를 음영 데이터로 변환시키는 메서드
     *
     * @param rgb    최종본 데이터
     * @param width  XLINE 의 값
     * @param height YLINE 의 값
     */
    public static void convertToGray(byte[] rgb, int width, int height, boolean levelingEnabled) {
        int[] gray_histogram = new int[256];

        if (D) Log.i(TAG, "start to make GRAY SCALE with Auto Leveling");

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Index of the pixel's red byte. Every pixel takes 4 bytes: R, G, B, A.
                int index = 4 * (x + width * y);

                // 검은색, 회색, 흰계열의 색상 값을 부드럽게 처리하기 위해 각각 미세하게 비율을 처리하는 작업.
                int float_gray =    // byte2Int() -> (byte) 값이 (-) 인 값은 제대로 처리되지 않기 때문
                        (int) ((0.2125D * byte2Int(rgb[index])) +
                                (0.7154D * byte2Int(rgb[index + 1])) +
                                (0.0721D * byte2Int(rgb[index + 2])));

                // The weights sum to 1.0, so gray stays within 0..255. R, G and B all receive it,
                // so later stages can read any channel.
                rgb[index + 1] = rgb[index] = (byte)float_gray;
                rgb[index + 2] = rgb[index];

                // 자동 레벨링 처리를 위해 전체 색상수를 계산
                ++gray_histogram[float_gray & 0xFF];
            } // x
        } // y

        /*
         *  GRAY SCALE 변환 후 이미지의 밝기를 자동적으로 조절해 줌.
         */
        if (levelingEnabled) {
            // 누적 히스토그램으로 회색 값을 0~255 범위에 고르게 재배치한다.
            float histogram_sum_size = (float) (255.0D / (width * height));
            int cumulative_hist = 0;

            // Turns the histogram into a running total in place. Afterwards gray_histogram[v]
            // counts the pixels with gray <= v, and index 255 equals width * height.
            for (int i = 1; i <= byte2Int((byte) 255); ++i) {
                gray_histogram[i] += gray_histogram[i - 1];
            }

            for (int y = 0; y < height; ++y) {
                for (int x = 0; x < width; ++x) {
                    int new_gray_index = 4 * (x + width * y);
                    int gray_level = rgb[new_gray_index] & 0xFF;
                    cumulative_hist = gray_histogram[gray_level];
                    // The new gray is the share of pixels at or below this level, times 255. In a
                    // 100-pixel image with 40 pixels at gray 0, those become 102, and the
                    // brightest level always becomes 255. The byte store below keeps the low 8
                    // bits, which later reads treat as 0..255.
                    int auto_level = (byte) Math.round(cumulative_hist * histogram_sum_size);

                    rgb[new_gray_index + 1] = rgb[new_gray_index] = auto_level > 255 ? (byte) 0xFF : (byte) auto_level;
                    rgb[new_gray_index + 2] = rgb[new_gray_index];
                } // for-x
            } // for-y
        }
    } // method: convertToGray

    /**
     * 회색 값을 depth 단계에 맞는 가장 가까운 값으로 양자화한다.
     *
     * @param val   회색 값 (0~255)
     * @param depth 회색 음영의 깊이 값
     * @return 양자화된 값
     */
    public static int getNearest(int val, int depth) {
        switch (depth) {
            case 1: // 2단계 체크
                return (val < 128) ? 0 : 255;
            case 2: // 4단계 체크
                // Four bands of 64, each mapped to its middle: 0..63 -> 32, 64..127 -> 96,
                // 128..191 -> 160, 192..255 -> 224. Neither 0 nor 255 is produced.
                return ((byte) (val / 64)) * 64 + 32;
            case 3: // 8단계 체크
                // Eight bands of 32, mapped to 16, 48, ... 240.
                return ((byte) (val / 32)) * 32 + 16;
            default: // 2단계 체크
                return (val < 128) ? 0 : 255;
        } // switch-case
    } // method : getNearest()

    /*
     * - 디더링 처리 단계를 지정하여 RGB888 의 데이터에 단계별 Dither-Diffusion 처리를 수행한다.
     */
    public static void makeDiffusionImageData(byte[] rgb, int width, int height, int depth) {
        if (D) Log.i(TAG, "make_diffusion_image_data: " + depth);

        int val_int = 0;
        int quant_error = 0, x = 0, y = 0;

        // Pixels are visited row by row, left to right. That order is what allows error to go
        // right and to the row below, since those pixels are not quantized yet.
        for (y = 0; y < height; y++) {
            int rgb_index = 0;
            for (x = 0; x < width; x++) {
                // Only the red byte is diffused. convertToGray made R = G = B, so red stands for
                // the gray value.
                rgb_index = (4 * (x + width * y)) + 0; // 0 means RED On 32bit RGBA

                // rgb BYTE-ARRAY 의 순회 인덱스값 가져오기
                val_int = byte2Int(rgb[rgb_index]); // ( & 0xFF )

                // 원래 값을 depth 단계에 맞는 가장 가까운 값으로 양자화함
                val_int = getNearest(val_int, depth);

                // 양자화 오차
                quant_error = byte2Int(rgb[rgb_index]) - val_int;

                // The error was taken before this store. For example, 200 at depth 1 becomes 255
                // with an error of -55, so the right neighbour loses about 24.
                rgb[rgb_index] = (byte) val_int;

                // 양자화 오차를 오른쪽 및 아래쪽 이웃 픽셀로 확산시킨다.
                if (x + 1 < width) // rgb[(y * width) + (x + 1)][0]
                {
                    double deltaX = (7D / 16D) * quant_error;
                    double current = deltaX + byte2Int(rgb[4 * ((x + 1) + width * y) + 0]);

                    // RGB 888 에서 바이트 포인터가 BLACK 0 -> WHITE 255 가 될 수 있도록 미리 범위를 한정한다.
                    if (current < 0D) {
                        rgb[4 * (x + 1 + width * y) + 0] = (byte) 0;
                    } else if (current >= 0D && current < 255D) {
                        rgb[4 * ((x + 1) + width * y) + 0] = (byte) Math.round(current);
                    } else {
                        rgb[4 * ((x + 1) + width * y) + 0] = (byte) 255;
                    }
                } // if

                // rgb[((y + 1) * width) + (x - 1)][0]
                if ((y + 1 < height) && 0 <= (x - 1)) {
                    double deltaX = (3D / 16D) * quant_error;
                    double current = deltaX + byte2Int(rgb[4 * ((x - 1) + width * (y + 1)) + 0]);
                    if (current < 0D) {
                        rgb[4 * ((x - 1) + width * (y + 1)) + 0] = (byte) 0;
                    } else if (current >= 0D && current < 255D) {
                        rgb[4 * ((x - 1) + width * (y + 1)) + 0] = (byte) Math.round(current);
                    } else {
                        rgb[4 * ((x - 1) + width * (y + 1)) + 0] = (byte) 255;
                    }
                } // if

                // rgb[((y + 1) * width) + x][0]
                if (y + 1 < height) {
                    double deltaX = (5D / 16D) * quant_error;
                    double current = deltaX + byte2Int(rgb[4 * (x + width * (y + 1)) + 0]);
                    if (current < 0D) {
                        rgb[4 * (x + width * (y + 1)) + 0] = (byte) 0;
                    } else if (current >= 0D && current < 255D) {
                        rgb[4 * (x + width * (y + 1)) + 0] = (byte) Math.round(current);
                    } else {
                        rgb[4 * (x + width * (y + 1)) + 0] = (byte) 255;
                    }
                } // if

                // rgb[((y + 1) * width) + (x + 1)][0]
                if (y + 1 < height && (x + 1) < width) {
                    double deltaX = (1D / 16D) * quant_error;
                    double current = deltaX + byte2Int(rgb[4 * ((x + 1) + width * (y + 1)) + 0]);
                    if (current < 0D) {
                        rgb[4 * (x + 1 + width * (y + 1)) + 0] = (byte) 0;
                    } else if (current >= 0D && current < 255D) {
                        rgb[4 * (x + 1 + width * (y + 1)) + 0] = (byte) Math.round(current);
                    } else {
                        rgb[4 * (x + 1 + width * (y + 1)) + 0] = (byte) 255;
                    }
                } // if

                // 오차 확산은 Red 값만 기준으로 계산하므로 결과값을 G, B 에도 동일하게 적용한다.
                rgb[4 * (x + width * y) + 0] = (byte) (val_int);
                rgb[4 * (x + width * y) + 1] = (byte) (val_int);
                rgb[4 * (x + width * y) + 2] = (byte) (val_int);

            } // for-x
        } // for-y
    } // method : make_diffusion_image_data()

    /**
     * Returns 0 (no dot) only when all three channels are strictly above pointColor percent of
     * 255, truncated. pointColor 50 gives 127, so 128 stays white and 127 prints.
     */
    private static byte getMonoDot(byte r, byte g, byte b, int pointColor) {
        if (byte2Int(r) > pointColor * 255 / 100 && byte2Int(g) > pointColor * 255 / 100 && byte2Int
                (b) > pointColor * 255 / 100)
            return 0;
        else
            return 1;
    }

    /**
     * Emits one band per mode rows (8 or 24). Each band is ESC * m nL nH, then width * mode/8
     * column bytes, then ESC J.
     */
    public static byte[] makeMonoImageData(byte[] rgb, int width, int height, int pointColor, int mode) {
        int block, block_rem, y_line;
        int temp_idx;

        block = height / mode;
        block_rem = height % mode;
        if (block_rem != 0) {
            block += 1;
        }
        y_line = width * (mode / 8);
        // Each band has 5 header bytes, y_line data bytes and 3 feed bytes. Width 576, height 50
        // in 24-dot mode gives 3 bands of 5 + 1728 + 3, or 5208 bytes.
        int mono_max = (5 + y_line + 3) * block;
        byte[] mono_rgb = new byte[mono_max];
        byte[] ct = new byte[mode];

        int x, y;
        int buff_index = 0;

        for (y = 0; y < height; y += mode) {
            mono_rgb[buff_index++] = 0x1B;
            mono_rgb[buff_index++] = 0x2A;

            // m = 33 selects 24-dot double density; m = 1 selects 8-dot double density.
            if (mode == MODE_ESC_24DOT)
                mono_rgb[buff_index++] = 0x21;
            else if (mode == MODE_ESC_8DOT)
                mono_rgb[buff_index++] = 0x01;

            // nL nH is the width in dots, low byte first.
            mono_rgb[buff_index++] = (byte) (width % 0x100);
            mono_rgb[buff_index++] = (byte) (width / 0x100);

            for (x = 0; x < width; x++) {
                for (int i = 0; i < mode; i++) {
                    // Rows past the image bottom in the last band are padded with 0, meaning no
                    // dot.
                    if ((y + i) < height)
                        ct[i] = getMonoDot(rgb[4 * (x + width * (y + i)) + 0], rgb[4 * (x + width * (y + i)) + 1], rgb[4 * (x + width * (y + i)) + 2], pointColor);
                    else
                        ct[i] = 0;
                }
                for (int i = 0; i < (mode / 8); i++) {
                    temp_idx = 0;
                    // The top row of each 8-dot group goes to the most significant bit.
                    if (ct[0 + (i * 8)] == 1)
                        temp_idx |= 0x80;    //128
                    if (ct[1 + (i * 8)] == 1)
                        temp_idx |= 0x40;
                    if (ct[2 + (i * 8)] == 1)
                        temp_idx |= 0x20;
                    if (ct[3 + (i * 8)] == 1)
                        temp_idx |= 0x10;

                    if (ct[4 + (i * 8)] == 1)
                        temp_idx |= 0x08;
                    if (ct[5 + (i * 8)] == 1)
                        temp_idx |= 0x04;
                    if (ct[6 + (i * 8)] == 1)
                        temp_idx |= 0x02;
                    if (ct[7 + (i * 8)] == 1)
                        temp_idx |= 0x01;    //1
                    mono_rgb[buff_index++] = (byte) temp_idx;
                } // for-i
            } // for-x

            mono_rgb[buff_index++] = 0x1B;
            mono_rgb[buff_index++] = 0x4A;

            // Feeds exactly the band height in dot lines, so consecutive bands neither overlap nor
            // leave gaps.
            if (mode == MODE_ESC_24DOT)
                mono_rgb[buff_index++] = 0x18;
            else if (mode == MODE_ESC_8DOT)
                mono_rgb[buff_index++] = 0x08;
        } // for-y

        ct = null;
        return mono_rgb;
    } // makeMonoImageData.

    /**
     * 디버그용 메소드.
     * 정수값을 32자리 2진 문자열로 만들어 4비트마다 공백으로 구분해 리턴한다.
     *
     * @param t 변환할 정수값
     */
    public static String log(int t) {
        String buff = "", out = "";

        // Pads to 32 digits, then splits them into 8 groups of 4, each followed by a space. 5
        // gives "0000 0000 0000 0000 0000 0000 0000 0101 ".
        for (int i = 0; i < Integer.numberOfLeadingZeros(t); i++)
            buff += "0";

        buff += Integer.toBinaryString(t);
        int j = 0;

        while (j < 32) {
            out = out + buff.substring(j, (j + 4)) + " ";
            j += 4;
        } // while-loop

        return out;
    } // method: int TO BINARY

    public static int bytesOfWidth(int widthOfImage) {
        // Rounds up to whole bytes: 576 dots -> 72, 577 -> 73.
        int bytesOfWidth = (widthOfImage / 8);
        if ((widthOfImage % 8) != 0) {
            bytesOfWidth += 1;
        }
        return bytesOfWidth;
    }

    /**
     * GSV0 -> raster format using ...<br>
     *
     * @return 1비트 흑백 래스터 데이터 (isGsHeader 가 true 이면 GS v 0 명령 포함)
     */
    public static byte[] makeMonoGsvData(byte[] pData, int widthOfImage, int heightOfImage,
                                         int pointColor, boolean isGsHeader) {
        byte[] mono_rgb = null;

        // 1. GSV0 명령 전송 유무 선택에 따른 Byte 배열 생성
        // 가로 8 픽셀을 1 byte 로 묶어서 계산한다.
        int byteWidth = bytesOfWidth(widthOfImage);

        int byteHeight = heightOfImage;
        int linebuffersize;
        // The header adds 8 bytes. Each row is byteWidth bytes, so the data part is exactly
        // byteWidth * heightOfImage.
        if (isGsHeader == true) {
            linebuffersize = 8 + (byteWidth * byteHeight);
        } else {
            linebuffersize = (byteWidth * byteHeight);
        }

        if (D) Log.i(TAG, "makeMonoGsvData[" + pData.length + "]:" + linebuffersize);

        mono_rgb = new byte[linebuffersize];

        // 2. GS return
        int buff_index = 0;
        if (isGsHeader == true) {
            // GS v 0 m xL xH yL yH
            mono_rgb[0] = 0x1D;
            mono_rgb[1] = 0x76;
            mono_rgb[2] = 0x30;
            mono_rgb[3] = 0x00;
            // xL xH is the width in bytes and yL yH the height in dots, both low byte first. m = 0
            // is normal size.
            mono_rgb[4] = (byte) (byteWidth % 0x100);
            mono_rgb[5] = (byte) (byteWidth / 0x100);
            mono_rgb[6] = (byte) (byteHeight % 0x100);
            mono_rgb[7] = (byte) (byteHeight / 0x100);
            buff_index = 8;    // because 8-byte spent!
        }

        /*
         * Color-ARGB8888 형태의 색상표현을 색상지정값(pointColor)를 기준으로
         * 단색(1) 혹은 비단색(0)으로 변환시킨다..<br>
         */
        byte r, g, b;
        int idx = 0;
        for (int y = 0; y < heightOfImage; y++) {
            int bits = 0;
            for (int x = 0; x < widthOfImage; x++) {
                // ARGB8888 형태의 Intermediate 데이터 형식을 값을 가져온다.
                idx = 4 * (x + (widthOfImage * y));
                r = pData[idx + 0];
                g = pData[idx + 1];
                b = pData[idx + 2];

                // 프린터가 지원하는 단색의 데이터인지, 비단색으로 처리할 것인지 색상비교를한다...
                int tmp = (int) (pointColor * 255.0 / 100.0);
                // pointColor 0 prints every pixel. Otherwise a pixel stays white only if all
                // channels are >= pointColor percent of 255, unlike the > used in getMonoDot.
                if ((pointColor != 0) && (byte2Int(r) >= tmp && byte2Int(g) >= tmp && byte2Int(b) >= tmp)) {
                    {
                        // 비단색 처리...
                        bits = 0;
                    } // if
                } else {
                    // 단색 처리...
                    bits = 1;
                } // else: if

                // x 위치에 해당하는 비트(상위 비트부터)를 설정한다.
                int incCount = 7 - (x % 8);
                // Adding acts as OR because a new array starts zeroed and each bit is set once.
                // The leftmost pixel of a group lands in bit 7.
                mono_rgb[buff_index] = (byte) (byte2Int(mono_rgb[buff_index]) + (bits << incCount));

                if (x % 8 == 7) {    // x == 7
                    ++buff_index;
                } // if
            } // for(x)

            // 폭이 8의 배수가 아니면 마지막으로 채우던 바이트를 넘긴다.
            if (widthOfImage % 8 != 0) {
                // Closes a partial last byte with its unused low bits left 0, so every row takes
                // byteWidth bytes.
                ++buff_index;
            } // if
        }

        return mono_rgb;
    }
}
