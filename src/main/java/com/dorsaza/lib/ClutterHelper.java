/*
 * Blanks out clutter pixels by looking up each pixel colour in a shared table that maps colours to
 * codes. The nested reader fills that table from parsed text tokens, so it must run before
 * filtering; with an empty table the pixels come back untouched. Plain mode zeroes every pixel
 * whose code is 1, while square mode zeroes such a pixel only when no code-2 colour lies in the
 * 5x5 block around it.
 */
package com.dorsaza.lib;

import android.graphics.Color;

import com.fentavik.lib.InputStreamTextParser;

import java.util.HashMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class ClutterHelper {
	/**
	 * Half-width of the neighbourhood: 2 gives a 5x5 window and also a 2-pixel border that square
	 * mode never changes.
	 */
	private final static int squareSize = 2;

    /**
     * Keys are opaque colours built by Color.rgb. In processFilter, code 1 marks removable
     * colours, code 2 protects nearby code-1 pixels, and any other code leaves pixels alone.
     */
    public static HashMap<Integer, Integer> clutterColors = new HashMap<>();

    /**
     * Pixels are read in row-major order, so index i is row i/width and column i%width; with width
     * 4, index 9 is row 2, column 1. Plain mode edits the given array in place, while square mode
     * returns a new height*width array.
     */
    public static int[] processFilter(int pixels[], int height, int width, int size, boolean useSquareFilter)
    {
        HashMap<Integer, Integer> filterColors = new HashMap<>();
        filterColors = clutterColors;
        if (filterColors != null && !filterColors.isEmpty()) {
            if (!useSquareFilter) {
                for (int i = 0; i < size; i++)
                {
                    if (filterColors.containsKey(pixels[i]) && (filterColors.get(pixels[i]) == 1))
                    {
                        pixels[i] = 0;
                    }
                }
            } else {
                // Neighbour checks read from image while zeroing goes to changing_image, so a
                // pixel cleared earlier still counts as a neighbour for the pixels after it.
                int image[][] = new int[height][width];
                int changing_image[][] = new int[height][width];
                for (int i = 0; i < size; i++)
                {
                    image[i/width][i%width] = pixels[i];
                    changing_image[i/width][i%width] = pixels[i];
                }
                // These bounds keep the window inside the array: with height 10, rows 2 to 7 are
                // tested and their windows reach rows 0 to 9.
                for ( int i = squareSize; i <(height - squareSize); i++ )
                {
                    for ( int j = squareSize; j <(width - squareSize); j++ )
                    {
                        if ( filterColors.containsKey(image[i][j]) && filterColors.get(image[i][j]) != 0 && filterColors.get(image[i][j]) != 2 )
                        {
                            if (filterColors.get(image[i][j]) == 1)
                            {
                                boolean hasCluster = false;
                                outerloop:
                                for ( int ii=(i-squareSize); ii<=(i + squareSize); ii++)
                                {
                                    for ( int jj=(j-squareSize); jj<=(j + squareSize); jj++)
                                    {
                                        if (filterColors.containsKey(image[ii][jj])) {
                                            int color = filterColors.get(image[ii][jj]);
                                            if ( color == 2)
                                            {
                                                hasCluster = true;
                                                break outerloop;
                                            }
                                        }
                                    }
                                }
                                if (!hasCluster) {
                                    changing_image[i][j] = 0;
                                }
                            }
                        }
                    }
                }
                IntStream is = Stream.of(changing_image).flatMapToInt(inner -> IntStream.of(inner));
                pixels = is.toArray();
            }
        }
        return pixels;
    }

    /**
     * Each token set holds a colour "r,g,b" and an integer code, so ["255,0,0", "1"] maps opaque
     * red to 1. Sets with fewer than two tokens are skipped, a repeated colour keeps its last
     * code, and non-numeric parts throw NumberFormatException.
     */
    public static class ClutterColorReader extends InputStreamTextParser {
        int IDX_COLOR = 0;
        int IDX_VALUE = 1;
        int IDX_MAX = 2;
        @Override
        protected void onProcessTokens(String[] tokens) {
            if (tokens.length >= IDX_MAX) {
                String colorStr = tokens[IDX_COLOR];
                int value = Integer.parseInt(tokens[IDX_VALUE]);
                String[] color = colorStr.split(",");
                int pixelColor = Color.rgb(Integer.parseInt(color[0]), Integer.parseInt(color[1]), Integer.parseInt(color[2]));
                clutterColors.put(pixelColor, value);
            }
        }

    };
}
