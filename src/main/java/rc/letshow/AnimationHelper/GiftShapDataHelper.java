/*
 * Holds fixed sprite layouts for gift animations and picks one per gift. Each layout is an int[][]
 * of x coordinates, y coordinates, sprite edge sizes and a two-slot extent, and GIFT_OBJECT_SHAPE
 * groups them as twelve shapes with three price variants each. init(DisplayMetrics) rewrites those
 * arrays in place, scaling them by screen width and filling each extent. getGiftObject(count,
 * price) then returns a layout chosen by total count and unit price, and getGiftDelayTime(count)
 * picks an interval from a separate threshold table. All state is static and shared by every
 * caller.
 */
package rc.letshow.AnimationHelper;

import android.util.DisplayMetrics;

import rc.letshow.common.utils.LogUtil;

/*
 *处理礼物数据的类
 */
public class GiftShapDataHelper
{
    /**
     * Point data for the gift shapes, in design pixels that init() scales
     * to the screen width. For each shape, X[k], Y[k] and SIZE[k] describe one sprite: its top-left
     * corner and its edge length. Variants _1, _2 and _3 are for unit prices from 1, 10 and 50 and
     * use more and larger sprites. The shapes are simple outlines sampled at even spacing.
     */
    // PERFECT: a circle
    public static final int[] PERFECT_1_X = {450, 428, 367, 279, 181, 93, 32, 10, 32, 93, 181, 279, 367, 428};
    /**
     * Each variant keeps X, Y and SIZE at one length (14 here, 20 for _2, 26 for _3). init loops
     * over the point arrays and reads SIZE at the same index, so a shorter SIZE array would throw.
     */
    public static final int[] PERFECT_1_Y = {230, 325, 402, 444, 444, 402, 325, 230, 135, 58, 16, 16, 58, 135};
    /**
     * Sizes are uniform within a variant: 36 for _1, 44 for _2 and 52 for _3. init adds the same
     * edge to both x and y when it measures the extent, so each sprite is treated as a square.
     */
    public static final int[] PERFECT_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] PERFECT_2_X = {450, 439, 408, 359, 298, 230, 162, 101, 52, 21, 10, 21, 52, 101, 162, 230, 298, 359, 408, 439};
    public static final int[] PERFECT_2_Y = {230, 298, 359, 408, 439, 450, 439, 408, 359, 298, 230, 162, 101, 52, 21, 10, 21, 52, 101, 162};
    public static final int[] PERFECT_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    /**
     * The largest x here is 450, and with edge 52 its right edge is 502, just below the overall
     * maximum that init divides by.
     */
    public static final int[] PERFECT_3_X = {450, 444, 425, 395, 355, 308, 257, 203, 152, 105, 65, 35, 16, 10, 16, 35, 65, 105, 152, 203, 257, 308, 355, 395, 425, 444};
    public static final int[] PERFECT_3_Y = {230, 283, 332, 376, 411, 436, 448, 448, 436, 411, 376, 332, 283, 230, 177, 128, 84, 49, 24, 12, 12, 24, 49, 84, 128, 177};
    public static final int[] PERFECT_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // MISS: a crescent moon
    public static final int[] MISS_1_X = {340, 231, 122, 41, 10, 36, 113, 221, 331, 245, 180, 177, 237, 340};
    public static final int[] MISS_1_Y = {421, 450, 422, 343, 235, 126, 44, 10, 34, 78, 169, 281, 376, 420};
    public static final int[] MISS_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] MISS_2_X = {340, 267, 190, 117, 59, 21, 10, 26, 67, 129, 203, 280, 327, 255, 201, 173, 175, 208, 266, 340};
    public static final int[] MISS_2_Y = {421, 447, 446, 419, 368, 300, 223, 147, 82, 35, 12, 16, 42, 71, 126, 198, 275, 345, 396, 420};
    public static final int[] MISS_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] MISS_3_X = {340, 285, 227, 168, 114, 69, 35, 15, 10, 22, 48, 88, 137, 194, 253, 310, 315, 260, 216, 185, 171, 175, 196, 234, 283, 340};
    public static final int[] MISS_3_Y = {421, 443, 450, 441, 417, 380, 331, 276, 217, 159, 106, 62, 31, 13, 11, 25, 44, 67, 106, 156, 213, 272, 327, 373, 405, 420};
    public static final int[] MISS_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // SUCESS: a check mark
    public static final int[] SUCESS_1_X = {20, 54, 89, 123, 158, 190, 222, 253, 284, 315, 346, 378, 409, 440};
    public static final int[] SUCESS_1_Y = {240, 281, 323, 364, 406, 391, 347, 304, 260, 216, 172, 128, 84, 40};
    public static final int[] SUCESS_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] SUCESS_2_X = {20, 44, 67, 91, 114, 138, 162, 184, 205, 226, 248, 269, 291, 312, 333, 355, 376, 397, 419, 440};
    public static final int[] SUCESS_2_Y = {240, 268, 297, 325, 353, 382, 410, 401, 371, 341, 310, 280, 250, 220, 190, 160, 130, 100, 70, 40};
    public static final int[] SUCESS_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] SUCESS_3_X = {20, 38, 56, 74, 92, 110, 128, 146, 163, 180, 197, 213, 229, 245, 261, 278, 294, 310, 326, 343, 359, 375, 391, 408, 424, 440};
    public static final int[] SUCESS_3_Y = {240, 262, 283, 305, 326, 348, 369, 391, 412, 405, 383, 360, 337, 314, 291, 268, 246, 223, 200, 177, 154, 131, 109, 86, 63, 40};
    public static final int[] SUCESS_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // HUG: two overlapping rings
    public static final int[] HUG_1_X = {240, 190, 84, 13, 39, 139, 227, 437, 349, 249, 223, 294, 400, 450};
    public static final int[] HUG_1_Y = {230, 325, 338, 258, 154, 116, 177, 283, 344, 306, 202, 122, 135, 230};
    public static final int[] HUG_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] HUG_2_X = {240, 216, 153, 79, 24, 12, 47, 116, 188, 234, 444, 398, 326, 257, 222, 234, 289, 363, 426, 450};
    public static final int[] HUG_2_Y = {230, 301, 341, 335, 285, 211, 145, 115, 134, 193, 267, 326, 345, 315, 249, 175, 125, 119, 159, 230};
    public static final int[] HUG_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] HUG_3_X = {240, 226, 187, 132, 76, 32, 11, 18, 52, 103, 161, 209, 236, 446, 419, 371, 313, 262, 228, 221, 242, 286, 342, 397, 436, 450};
    public static final int[] HUG_3_Y = {230, 285, 327, 345, 334, 298, 244, 188, 141, 117, 121, 151, 201, 259, 309, 339, 343, 319, 272, 216, 162, 126, 115, 133, 175, 230};
    public static final int[] HUG_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // MISS_MUCH: a five-pointed star
    public static final int[] MISS_MUCH_1_X = {230, 268, 352, 426, 334, 342, 324, 230, 136, 118, 126, 34, 108, 192};
    public static final int[] MISS_MUCH_1_Y = {15, 124, 169, 184, 254, 356, 396, 330, 396, 356, 254, 184, 169, 124};
    public static final int[] MISS_MUCH_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] MISS_MUCH_2_X = {230, 256, 283, 363, 444, 380, 316, 339, 362, 296, 230, 164, 98, 121, 144, 80, 16, 97, 177, 204};
    public static final int[] MISS_MUCH_2_Y = {15, 91, 167, 169, 170, 219, 268, 345, 422, 376, 330, 376, 422, 345, 268, 219, 170, 169, 167, 91};
    public static final int[] MISS_MUCH_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] MISS_MUCH_3_X = {230, 250, 271, 308, 370, 432, 404, 355, 319, 337, 355, 332, 281, 230, 179, 128, 105, 123, 141, 105, 56, 28, 90, 152, 189, 210};
    public static final int[] MISS_MUCH_3_Y = {15, 74, 132, 168, 169, 170, 200, 238, 280, 339, 398, 401, 365, 330, 365, 401, 398, 339, 280, 238, 200, 170, 169, 168, 132, 74};
    public static final int[] MISS_MUCH_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // LOVE_YOU: a heart
    public static final int[] LOVE_YOU_1_X = {230, 285, 383, 450, 432, 364, 287, 230, 173, 96, 28, 10, 77, 175};
    public static final int[] LOVE_YOU_1_Y = {130, 48, 42, 115, 213, 288, 355, 438, 355, 288, 213, 115, 42, 48};
    public static final int[] LOVE_YOU_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] LOVE_YOU_2_X = {230, 261, 323, 393, 442, 452, 421, 371, 317, 265, 230, 195, 143, 89, 39, 8, 18, 67, 137, 199};
    public static final int[] LOVE_YOU_2_Y = {130, 67, 34, 46, 96, 166, 229, 281, 328, 377, 438, 377, 328, 281, 229, 166, 96, 46, 34, 67};
    public static final int[] LOVE_YOU_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] LOVE_YOU_3_X = {230, 251, 292, 345, 397, 437, 454, 443, 414, 375, 334, 292, 255, 230, 205, 168, 126, 85, 46, 17, 6, 23, 63, 115, 168, 209};
    public static final int[] LOVE_YOU_3_Y = {130, 80, 44, 33, 49, 87, 138, 192, 238, 277, 313, 350, 390, 438, 390, 350, 313, 277, 238, 192, 138, 87, 49, 33, 44, 80};
    public static final int[] LOVE_YOU_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // ASCENDENT: an arrow pointing up
    public static final int[] ASCENDENT_1_X = {230, 230, 230, 230, 230, 230, 48, 101, 154, 207, 261, 314, 367, 420};
    public static final int[] ASCENDENT_1_Y = {450, 375, 300, 224, 149, 74, 192, 139, 86, 33, 41, 94, 147, 200};
    public static final int[] ASCENDENT_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] ASCENDENT_2_X = {230, 230, 230, 230, 230, 230, 230, 230, 230, 56, 93, 129, 165, 202, 238, 274, 311, 347, 384, 420};
    public static final int[] ASCENDENT_2_Y = {450, 399, 347, 296, 244, 193, 141, 90, 38, 184, 147, 111, 75, 38, 18, 54, 91, 127, 164, 200};
    public static final int[] ASCENDENT_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] ASCENDENT_3_X = {230, 230, 230, 230, 230, 230, 230, 230, 230, 230, 230, 230, 61, 88, 116, 144, 171, 199, 226, 254, 282, 309, 337, 365, 392, 420};
    public static final int[] ASCENDENT_3_Y = {450, 411, 372, 333, 294, 255, 215, 176, 137, 98, 59, 20, 179, 152, 124, 96, 69, 41, 14, 34, 62, 89, 117, 145, 172, 200};
    public static final int[] ASCENDENT_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // FOR_EVER: an infinity sign
    public static final int[] FOR_EVER_1_X = {455, 413, 331, 260, 200, 129, 47, 5, 47, 129, 200, 260, 331, 413};
    public static final int[] FOR_EVER_1_Y = {230, 298, 304, 259, 201, 156, 162, 230, 298, 304, 259, 201, 156, 162};
    public static final int[] FOR_EVER_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] FOR_EVER_2_X = {455, 433, 381, 323, 273, 230, 187, 137, 79, 27, 5, 27, 79, 137, 187, 230, 273, 323, 381, 433};
    public static final int[] FOR_EVER_2_Y = {230, 283, 309, 301, 270, 230, 190, 159, 151, 177, 230, 283, 309, 301, 270, 230, 190, 159, 151, 177};
    public static final int[] FOR_EVER_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    /**
     * The first entry, x 455 with edge 52, reaches 507 design pixels. That is the widest right
     * edge in every layout, so on unscaled data init uses 507 as the width it maps onto the
     * screen.
     */
    public static final int[] FOR_EVER_3_X = {455, 442, 407, 363, 319, 280, 246, 214, 180, 141, 97, 53, 18, 5, 18, 53, 97, 141, 180, 214, 246, 280, 319, 363, 407, 442};
    public static final int[] FOR_EVER_3_Y = {230, 273, 301, 309, 299, 276, 246, 214, 184, 161, 151, 159, 187, 230, 273, 301, 309, 299, 276, 246, 214, 184, 161, 151, 159, 187};
    public static final int[] FOR_EVER_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // WHOLE_LIFT: two hearts side by side
    public static final int[] WHOLE_LIFT_1_X = {120, 204, 212, 132, 68, 8, 89, 371, 452, 392, 328, 248, 256, 340};
    public static final int[] WHOLE_LIFT_1_Y = {185, 145, 239, 315, 277, 189, 142, 142, 189, 277, 315, 239, 145, 185};
    public static final int[] WHOLE_LIFT_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] WHOLE_LIFT_2_X = {120, 170, 229, 208, 152, 113, 59, 12, 34, 103, 357, 426, 448, 401, 347, 308, 252, 231, 290, 340};
    public static final int[] WHOLE_LIFT_2_Y = {185, 137, 175, 243, 294, 322, 269, 212, 146, 152, 152, 146, 212, 269, 322, 294, 243, 175, 137, 185};
    public static final int[] WHOLE_LIFT_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] WHOLE_LIFT_3_X = {120, 153, 207, 232, 206, 164, 125, 97, 55, 17, 14, 59, 109, 351, 401, 446, 443, 405, 363, 335, 296, 254, 228, 253, 307, 340};
    public static final int[] WHOLE_LIFT_3_Y = {185, 141, 147, 196, 246, 284, 326, 303, 265, 223, 168, 137, 159, 159, 137, 168, 223, 265, 303, 326, 284, 246, 196, 147, 141, 185};
    public static final int[] WHOLE_LIFT_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // LIFT_LIFT: a heart inside a heart
    public static final int[] LIFT_LIFT_1_X = {230, 337, 452, 392, 276, 195, 79, 6, 107, 227, 326, 232, 136, 230};
    public static final int[] LIFT_LIFT_1_Y = {130, 33, 123, 261, 366, 378, 272, 138, 34, 115, 164, 285, 179, 160};
    public static final int[] LIFT_LIFT_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] LIFT_LIFT_2_X = {230, 290, 393, 453, 420, 343, 264, 215, 141, 61, 8, 41, 140, 221, 284, 312, 236, 170, 148, 230};
    public static final int[] LIFT_LIFT_2_Y = {130, 45, 47, 131, 230, 305, 378, 404, 326, 254, 163, 65, 35, 99, 119, 202, 277, 225, 133, 160};
    public static final int[] LIFT_LIFT_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] LIFT_LIFT_3_X = {230, 269, 344, 418, 454, 432, 379, 317, 259, 224, 173, 112, 52, 11, 18, 77, 156, 217, 251, 321, 298, 239, 193, 138, 170, 230};
    public static final int[] LIFT_LIFT_3_Y = {130, 60, 33, 64, 135, 213, 274, 328, 385, 419, 355, 301, 245, 176, 96, 42, 39, 92, 126, 145, 218, 274, 245, 185, 120, 160};
    public static final int[] LIFT_LIFT_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // SHIP: a sailing boat
    public static final int[] SHIP_1_X = {10, 144, 279, 413, 401, 287, 153, 49, 230, 230, 258, 340, 364, 230};
    public static final int[] SHIP_1_Y = {300, 300, 300, 300, 384, 420, 420, 367, 243, 109, 76, 182, 260, 260};
    public static final int[] SHIP_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] SHIP_2_X = {10, 102, 194, 286, 378, 440, 394, 316, 224, 132, 60, 14, 230, 230, 230, 279, 335, 392, 322, 230};
    public static final int[] SHIP_2_Y = {300, 300, 300, 300, 300, 317, 396, 420, 420, 420, 385, 306, 215, 123, 31, 104, 176, 249, 260, 260};
    public static final int[] SHIP_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] SHIP_3_X = {10, 80, 150, 220, 289, 359, 429, 425, 390, 330, 261, 191, 121, 65, 30, 230, 230, 230, 230, 248, 290, 333, 376, 370, 300, 230};
    public static final int[] SHIP_3_Y = {300, 300, 300, 300, 300, 300, 300, 342, 403, 420, 420, 420, 420, 395, 335, 270, 200, 131, 61, 63, 118, 173, 229, 260, 260, 260};
    public static final int[] SHIP_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    // THREE: the digit 3
    public static final int[] THREE_1_X = {127, 172, 243, 308, 339, 323, 266, 266, 323, 339, 308, 243, 172, 127};
    public static final int[] THREE_1_Y = {82, 26, 11, 43, 108, 179, 224, 236, 281, 352, 417, 449, 434, 378};
    public static final int[] THREE_1_SIZE = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    public static final int[] THREE_2_X = {127, 154, 197, 247, 294, 327, 340, 330, 300, 255, 255, 300, 330, 340, 327, 294, 247, 197, 154, 127};
    public static final int[] THREE_2_Y = {82, 40, 15, 11, 30, 68, 116, 165, 205, 227, 233, 255, 295, 344, 392, 430, 449, 445, 420, 378};
    public static final int[] THREE_2_SIZE = {44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44, 44};
    public static final int[] THREE_3_X = {127, 146, 175, 211, 249, 285, 314, 333, 340, 333, 314, 285, 249, 249, 285, 314, 333, 340, 333, 314, 285, 249, 211, 175, 146, 127};
    public static final int[] THREE_3_Y = {82, 49, 25, 12, 12, 25, 49, 82, 120, 158, 191, 215, 228, 232, 245, 269, 302, 340, 378, 411, 435, 448, 448, 435, 411, 378};
    public static final int[] THREE_3_SIZE = {52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52, 52};

    /**
     * Row positions inside each layout array; init reads the rows through these indexes.
     */
    public static final int INDEX_X 		= 0;
    public static final int INDEX_Y 		= 1;
    public static final int INDEX_SIZE 		= 2;
    /**
     * Row 3 holds the extent pair. init also reuses INDEX_X and INDEX_Y as slots 0 and 1 of that
     * pair, so slot 0 is the width extent and slot 1 is the height extent.
     */
    public static final int INDEX_SIZE_RANG = 3;


    /**
     * The first three rows are references to the named arrays, not copies, so when init scales a
     * row it also changes PERFECT_1_X and its siblings. The fourth row is a separate {0,0} for
     * each layout and stays zero until init fills it with the scaled right and bottom extents,
     * sprite size included.
     */
    public static final int [][] PERFECT_1_OBJ = {
    		PERFECT_1_X, 
    		PERFECT_1_Y,
    		PERFECT_1_SIZE,
    		{0,0}//该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] PERFECT_2_OBJ = {
    		 PERFECT_2_X,
    		 PERFECT_2_Y, 
    		 PERFECT_2_SIZE,
    		{0,0} //该数组用于包含当前对象的所有点得范围,[0]:x方向的最大值，[1]:y方向的最大值
   };
 
    public static final int [][] PERFECT_3_OBJ = {
    		  PERFECT_3_X,  
    		  PERFECT_3_Y,
    		  PERFECT_3_SIZE, 
    		  {0,0} //该数组用于包含当前对象的所有点得范围,[0]:x方向的最大值，[1]:y方向的最大值
   };
 
    
    public static final int [][] MISS_1_OBJ = {
    		  MISS_1_X,
    		  MISS_1_Y,
    		  MISS_1_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    
    public static final int [][] MISS_2_OBJ = {
    		  MISS_2_X,
    		  MISS_2_Y,
    		  MISS_2_SIZE,
    		  {0,0}//该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] MISS_3_OBJ = {
    		MISS_3_X, 
    		MISS_3_Y,
    		MISS_3_SIZE, 
    		{0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
    
    public static final int [][] SUCESS_1_OBJ = {
    		SUCESS_1_X, 
    		SUCESS_1_Y,
    		SUCESS_1_SIZE,
    		{0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    public static final int [][] SUCESS_2_OBJ = {
    		  SUCESS_2_X,
    		  SUCESS_2_Y,
    		  SUCESS_2_SIZE, 
    		  {0,0}//该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] SUCESS_3_OBJ = {
    		  SUCESS_3_X,
    		  SUCESS_3_Y, 
    		  SUCESS_3_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    
    
    public static final int [][] HUG_1_OBJ = {
    		  HUG_1_X,
    		  HUG_1_Y,
    		  HUG_1_SIZE, 
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    public static final int [][] HUG_2_OBJ = {
    		  HUG_2_X,
    		  HUG_2_Y,
    		  HUG_2_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] HUG_3_OBJ = {
    		  HUG_3_X,
    		  HUG_3_Y, 
    		  HUG_3_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    
    
    
    public static final int [][] MISS_MUCH_1_OBJ = {
    		  MISS_MUCH_1_X,
    		  MISS_MUCH_1_Y,
    		  MISS_MUCH_1_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    public static final int [][] MISS_MUCH_2_OBJ = {
    		  MISS_MUCH_2_X,
    		  MISS_MUCH_2_Y,
    		  MISS_MUCH_2_SIZE, 
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] MISS_MUCH_3_OBJ = {
    		  MISS_MUCH_3_X,
    		  MISS_MUCH_3_Y,
    		  MISS_MUCH_3_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    
    public static final int [][] LOVE_YOU_1_OBJ = {
    		  LOVE_YOU_1_X,
    		  LOVE_YOU_1_Y,
    		  LOVE_YOU_1_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    public static final int [][] LOVE_YOU_2_OBJ = {
    		  LOVE_YOU_2_X,
    		  LOVE_YOU_2_Y,
    		  LOVE_YOU_2_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] LOVE_YOU_3_OBJ = {
    		  LOVE_YOU_3_X, 
    		  LOVE_YOU_3_Y,
    		  LOVE_YOU_3_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    
    
    public static final int [][] ASCENDENT_1_OBJ = {
    		  ASCENDENT_1_X,
    		  ASCENDENT_1_Y,
    		  ASCENDENT_1_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    public static final int [][] ASCENDENT_2_OBJ = {
    		  ASCENDENT_2_X,
    		  ASCENDENT_2_Y,
    		  ASCENDENT_2_SIZE,
    		  {0,0}//该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] ASCENDENT_3_OBJ = {
    		  ASCENDENT_3_X,
    		  ASCENDENT_3_Y,
    		  ASCENDENT_3_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] FOR_EVER_1_OBJ = {
    		  FOR_EVER_1_X,
    		  FOR_EVER_1_Y,
    		  FOR_EVER_1_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    
    
    public static final int [][] FOR_EVER_2_OBJ = {
    		  FOR_EVER_2_X,
    		  FOR_EVER_2_Y,
    		  FOR_EVER_2_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] FOR_EVER_3_OBJ = {
    		    FOR_EVER_3_X,
    		    FOR_EVER_3_Y,
    		    FOR_EVER_3_SIZE,
    		    {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    
    
    
    public static final int [][] WHOLE_LIFT_1_OBJ = {
    		 WHOLE_LIFT_1_X,
    		 WHOLE_LIFT_1_Y,
    		 WHOLE_LIFT_1_SIZE,
    		 {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    
    
    public static final int [][] WHOLE_LIFT_2_OBJ = {
    		 WHOLE_LIFT_2_X,
    		 WHOLE_LIFT_2_Y,
    		 WHOLE_LIFT_2_SIZE,
    		 {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] WHOLE_LIFT_3_OBJ = {
    		 WHOLE_LIFT_3_X, 
    		 WHOLE_LIFT_3_Y,
    		 WHOLE_LIFT_3_SIZE,
    		 {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    
    
    
    public static final int [][] LIFT_LIFT_1_OBJ = {
    		  LIFT_LIFT_1_X,
    		  LIFT_LIFT_1_Y,
    		  LIFT_LIFT_1_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    
    public static final int [][] LIFT_LIFT_2_OBJ = {
    		  LIFT_LIFT_2_X,
    		  LIFT_LIFT_2_Y,
    		  LIFT_LIFT_2_SIZE, 
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] LIFT_LIFT_3_OBJ = {
    		  LIFT_LIFT_3_X, 
    		  LIFT_LIFT_3_Y,
    		  LIFT_LIFT_3_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    
    
    
    public static final int [][] SHIP_1_OBJ = {
    		  SHIP_1_X,
    		  SHIP_1_Y,
    		  SHIP_1_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    public static final int [][] SHIP_2_OBJ = {
    		  SHIP_2_X,
    		  SHIP_2_Y,
    		  SHIP_2_SIZE, 
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] SHIP_3_OBJ = {
    		  SHIP_3_X, 
    		  SHIP_3_Y,
    		  SHIP_3_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    
    
    
    
    public static final int [][] THREE_1_OBJ = {
    		  THREE_1_X,
    		  THREE_1_Y,
    		  THREE_1_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };

    
    
    
    
    public static final int [][] THREE_2_OBJ = {
    		  THREE_2_X,
    		  THREE_2_Y,
    		  THREE_2_SIZE,
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    public static final int [][] THREE_3_OBJ = {
    		  THREE_3_X, 
    		  THREE_3_Y,
    		  THREE_3_SIZE, 
    		  {0,0} //该数组用于包含当前对象的所有点的范围,[0]:x方向的最大值，[1]:y方向的最大值
    };
 
    //礼物正常投放的Object数组
    public static final Object [][] GIFT_OBJECT_SHAPE = {
    	{PERFECT_1_OBJ,PERFECT_2_OBJ,PERFECT_3_OBJ},  
        {MISS_1_OBJ,MISS_2_OBJ,MISS_3_OBJ},
        {SUCESS_1_OBJ,SUCESS_2_OBJ,SUCESS_3_OBJ},
        {HUG_1_OBJ,HUG_2_OBJ,HUG_3_OBJ},
        {MISS_MUCH_1_OBJ,MISS_MUCH_2_OBJ,MISS_MUCH_3_OBJ},
        {SHIP_1_OBJ,SHIP_2_OBJ,SHIP_3_OBJ},
        {LOVE_YOU_1_OBJ,LOVE_YOU_2_OBJ,LOVE_YOU_3_OBJ},
        {ASCENDENT_1_OBJ,ASCENDENT_2_OBJ,ASCENDENT_3_OBJ},
        {THREE_1_OBJ,THREE_2_OBJ,THREE_3_OBJ},
        {FOR_EVER_1_OBJ,FOR_EVER_2_OBJ,FOR_EVER_3_OBJ},
        {WHOLE_LIFT_1_OBJ,WHOLE_LIFT_2_OBJ,WHOLE_LIFT_3_OBJ},
        {LIFT_LIFT_1_OBJ,LIFT_LIFT_2_OBJ,LIFT_LIFT_3_OBJ},
    };
 
    //按礼物数量选择形状的下限，与GIFT_OBJECT_SHAPE一一对应
    public static final int [] GIFT_OBJECT_SHAPE_INDEX = {
        1, 10, 30, 66, 188, 360, 505, 520, 777, 999, 1314, 3344
    };

    //最短的礼物出现的间隔，以及最大数值的极限
    //礼物间隔             最大数量
    public static final int []  GIFT_DELAY_TIME= {3,4,5,6,7,8,9,11,13,15};
    /**
     * Paired by index with GIFT_DELAY_TIME. Both tables have ten entries and ascend, and
     * getGiftDelayTime relies on this when it scans from the top for the first threshold the count
     * reaches.
     */
    public static final int []  GIFT_TOTAL_PRICE={100,500,660,1880,3760,7220,10040,15540,33400,49950};

    //按礼物单价选择同一形状下的子对象
    public static final int []  GIFT_PRICE={1,10,50};


    /**
     * Returns the GIFT_DELAY_TIME entry paired with the largest GIFT_TOTAL_PRICE threshold that
     * totalGiftCount reaches. Example: 600 passes 500 at index 1 and returns 4, while 50000 passes
     * 49950 at index 9 and returns 15.
     */
    public static int  getGiftDelayTime(int totalGiftCount)
    {
    	// Fallback for counts below the lowest threshold of 100, including zero and negatives. It
    	// equals the value for the 100 to 499 band, so both give 3.
    	int index = GIFT_DELAY_TIME[0];
        // Scanning downward makes the first match the highest threshold reached, so the loop can
        // stop there without comparing the smaller ones.
        for( int i = GIFT_TOTAL_PRICE.length -1 ; i >= 0 ; i --)
        {
            if( totalGiftCount >= GIFT_TOTAL_PRICE[i])
            {
                  index = GIFT_DELAY_TIME[i];
                  break;
            }
        }
        
        return index;
    }

    /**
     * Picks a layout in two steps: the shape row from GIFT_OBJECT_SHAPE_INDEX by totalGiftCount,
     * then the variant from GIFT_PRICE by giftPrice. Example: count 100 and price 20 give row 3
     * (threshold 66, HUG) and variant 1 (threshold 10), so the result is HUG_2_OBJ. The returned
     * array is the shared static table itself, so writing into it changes every later result.
     */
    public static int [][] getGiftObject(int totalGiftCount,int giftPrice)
    {
    	// Counts below 1, such as 0 or negatives, match no threshold and keep row 0, the PERFECT
    	// layouts.
    	int index = 0;
        // GIFT_OBJECT_SHAPE_INDEX must ascend and have one entry per GIFT_OBJECT_SHAPE row (twelve
        // each), because the matched position is used directly as the row index.
        for ( int i = GIFT_OBJECT_SHAPE_INDEX.length -1  ; i >= 0 ; i --)
        {
            if(totalGiftCount >= GIFT_OBJECT_SHAPE_INDEX[i])
            {
                index = i;
                 break;
            }
        }

        // Rows follow GIFT_OBJECT_SHAPE order, not field declaration order: row 5 is SHIP at
        // threshold 360, and row 8 is THREE at 777.
        Object [] shaps = GIFT_OBJECT_SHAPE[index];
        // Prices below 1 fall back to variant 0, the same as prices from 1 to 9.
        int subIndex = 0;
        // Downward scan over 1, 10 and 50: a price of 50 or more gives variant 2, and 10 to 49
        // gives variant 1.
        for( int i = GIFT_PRICE.length -1; i >= 0 ; i --)
        {
             if( giftPrice >= GIFT_PRICE[i])
             {
                 subIndex = i;
                 break;
             }
        }
        
        // The cast holds because every row element is an int[][] layout. Before init runs, the
        // coordinates are still design pixels and the extent row is {0,0}.
        return (int[][])shaps[subIndex];
    }

    /*
     * note : 按屏幕宽度缩放所有礼物的点位和大小，并计算每个对象的范围
     * 
     * */
    public static void init(DisplayMetrics dm)
    {
    	// The first pass finds the widest right edge, x plus size, over every layout. y is
    	// ignored, so the scale fits width only. On unscaled data this is 507, from FOR_EVER_3.
    	int maxValuse = 0;
    	for(int i=0;i<GIFT_OBJECT_SHAPE.length; i++){
    		Object[] giftItem=(Object[]) GIFT_OBJECT_SHAPE[i];
    		for(int j=0;j<giftItem.length;j++){
    			int [][] payItem = (int [][])giftItem[j];
    			int size [] = payItem[INDEX_SIZE];
    			int points [] = payItem[INDEX_X];
    			for(int k=0;k<points.length;k++){
    				int val = points[k] + size[k];
    				if(val > maxValuse){
    					maxValuse = val;
    				}
    			}
    		}
    	}
    	
    	// Display width in pixels, the span the widest layout is stretched or shrunk to fill.
    	final int LIMIT_MAX = dm.widthPixels;
    	// One factor is applied to x, y and size alike, so shapes keep their proportions. Example:
    	// 1080 / 507 gives about 2.13.
    	final float f = (float)LIMIT_MAX / (float)maxValuse;
    	
    	// Logs the screen width, the design maximum and the factor so the scale can be checked.
    	LogUtil.d("GiftShapDataHelper", "limit max:%d,gift width:%d,gift scale:%.2f",
    			LIMIT_MAX, maxValuse, f);
    	
    	// The second pass rewrites every layout in place. The arrays are static and shared, so
    	// each call rescales whatever they currently hold, and any layout obtained earlier from
    	// getGiftObject sees the new values.
    	for(int i=0;i<GIFT_OBJECT_SHAPE.length; i++){
    		Object[] giftItem=(Object[]) GIFT_OBJECT_SHAPE[i];
    		for(int j=0;j<giftItem.length;j++){
    			int [][] payItem = (int [][])giftItem[j];
    			int range[] =payItem[INDEX_SIZE_RANG];
    			int size [] = payItem[INDEX_SIZE];
    			// Sizes are scaled before the points so the extents below add scaled sizes to
    			// scaled coordinates; the other order would mix design sizes with screen
    			// positions. Example: 52 × 2.13 is truncated to 110.
    			for(int k=0;k<size.length;k++){
    				size[k] = (int)(size[k] * f);
    			}
    			
    			int max_x = 0;
    			int points [] =payItem[INDEX_X];
    			for(int k=0;k<points.length;k++){
    				// Truncating x and size separately never exceeds their unscaled sum times f,
    				// so with the 507 maximum every right edge stays within the screen width.
    				// Example for 1080 pixels: 455 becomes 969, and 969 + 110 = 1079.
    				points[k] = (int)(points[k] * f);
    				int val = points[k] + size[k];
    				if(val > max_x){
    					max_x = val;
    				}
    			}
    			// Stores this layout's widest scaled right edge in extent slot 0. The running
    			// maximum starts at 0, so the extent is never negative.
    			range[INDEX_X] = max_x;
    			
    			int max_y = 0;
    			// Reuses the points variable for the y row. The same scaled size array is added,
    			// which keeps each sprite square.
    			points =payItem[INDEX_Y];
    			for(int k=0;k<points.length;k++){
    				points[k] = (int)(points[k] * f);
    				int val = points[k] + size[k];
    				if(val > max_y){
    					max_y = val;
    				}
    			}
    			// The bottom extent is not bounded by screen height, because the factor comes from
    			// width alone. Example for a 1080-pixel width: PERFECT_2's lowest point, 450 with
    			// edge 44, becomes 958 + 93 = 1051.
    			range[INDEX_Y] = max_y;
    		}
    	}
    }
}
