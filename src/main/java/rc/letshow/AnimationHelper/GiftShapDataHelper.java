package rc.letshow.AnimationHelper;

import android.util.DisplayMetrics;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.giftConst.GiftShap_1;
import rc.letshow.giftConst.GiftShap_2;

/*
 *处理礼物数据的类
 */
public class GiftShapDataHelper implements GiftShap_1,GiftShap_2
{
    /**
     * Row indices into every *_OBJ array: X holds x positions, Y holds y positions, SIZE holds one
     * size per point and SIZE_RANG holds the extent. X and Y are also the slots of the extent row.
     */
    public static final int INDEX_X 		= 0;
    public static final int INDEX_Y 		= 1;
    public static final int INDEX_SIZE 		= 2;
    public static final int INDEX_SIZE_RANG = 3;


    /**
     * Rows X, Y and SIZE are parallel: entry k of each describes the same point. The extent row
     * stays {0,0} until init() fills it.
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
     * Paired with GIFT_DELAY_TIME by position, so both arrays must have the same length and
     * ascend. A total of at least GIFT_TOTAL_PRICE[i] selects GIFT_DELAY_TIME[i].
     */
    public static final int []  GIFT_TOTAL_PRICE={100,500,660,1880,3760,7220,10040,15540,33400,49950};

    //按礼物单价选择同一形状下的子对象
    public static final int []  GIFT_PRICE={1,10,50};


    /**
     * Returns the delay for the largest threshold not above the total. For example, 700 matches
     * 660 and gives 5, while anything below 100 gives the first delay, 3.
     */
    public static int  getGiftDelayTime(int totalGiftCount)
    {
    	int index = GIFT_DELAY_TIME[0];
        // The scan runs from the top so the first match is the largest threshold reached.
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
     * Picks a shape row by count and an entry in it by unit price, using the highest lower bound
     * reached in each. For example, count 100 at price 20 gives row 3 (66) and entry 1 (10), which
     * is HUG_2_OBJ.
     */
    public static int [][] getGiftObject(int totalGiftCount,int giftPrice)
    {
    	// Counts below 1, including zero and negatives, fall back to the first shape.
    	int index = 0;
        for ( int i = GIFT_OBJECT_SHAPE_INDEX.length -1  ; i >= 0 ; i --)
        {
            if(totalGiftCount >= GIFT_OBJECT_SHAPE_INDEX[i])
            {
                index = i;
                 break;
            }
        }

        Object [] shaps = GIFT_OBJECT_SHAPE[index];
        // Prices below 1 fall back to the first entry.
        int subIndex = 0;
        for( int i = GIFT_PRICE.length -1; i >= 0 ; i --)
        {
             if( giftPrice >= GIFT_PRICE[i])
             {
                 subIndex = i;
                 break;
             }
        }
        
        // This is the shared static array, so callers that write to it change it for every later
        // lookup.
        return (int[][])shaps[subIndex];
    }

    /*
     * note : 按屏幕宽度缩放所有礼物的点位和大小，并计算每个对象的范围
     * 
     * */
    public static void init(DisplayMetrics dm)
    {
    	// First pass finds the widest x + size over all shapes. Only x is measured, so the scale
    	// fits width; y may still run past the screen height.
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
    	
    	final int LIMIT_MAX = dm.widthPixels;
    	// Example: a 1080 px wide screen and a widest shape of 540 give f = 2.0.
    	final float f = (float)LIMIT_MAX / (float)maxValuse;
    	
    	LogUtil.d("GiftShapDataHelper", "limit max:%d,gift width:%d,gift scale:%.2f",
    			LIMIT_MAX, maxValuse, f);
    	
    	// Scaling happens in place on the shared arrays, so each further call scales them again.
    	for(int i=0;i<GIFT_OBJECT_SHAPE.length; i++){
    		Object[] giftItem=(Object[]) GIFT_OBJECT_SHAPE[i];
    		for(int j=0;j<giftItem.length;j++){
    			int [][] payItem = (int [][])giftItem[j];
    			int range[] =payItem[INDEX_SIZE_RANG];
    			int size [] = payItem[INDEX_SIZE];
    			// Sizes are scaled first so the extent below adds scaled positions to scaled
    			// sizes.
    			for(int k=0;k<size.length;k++){
    				size[k] = (int)(size[k] * f);
    			}
    			
    			int max_x = 0;
    			int points [] =payItem[INDEX_X];
    			for(int k=0;k<points.length;k++){
    				// The cast truncates. For example, 33 * 1.5 = 49.5 becomes 49.
    				points[k] = (int)(points[k] * f);
    				int val = points[k] + size[k];
    				if(val > max_x){
    					max_x = val;
    				}
    			}
    			range[INDEX_X] = max_x;
    			
    			int max_y = 0;
    			points =payItem[INDEX_Y];
    			for(int k=0;k<points.length;k++){
    				points[k] = (int)(points[k] * f);
    				// The same per-point size serves both axes. The y extent is scaled y plus
    				// scaled size.
    				int val = points[k] + size[k];
    				if(val > max_y){
    					max_y = val;
    				}
    			}
    			range[INDEX_Y] = max_y;
    		}
    	}
    }
}
