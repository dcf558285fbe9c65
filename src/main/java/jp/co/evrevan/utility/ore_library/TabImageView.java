/*
 * ImageView for a tab whose setImageResource also resizes its own layout height, so the image
 * stretched to one share of the screen width keeps its aspect ratio, and gives the view weight 1
 * in a LinearLayout.
 */
package jp.co.evrevan.utility.ore_library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.widget.LinearLayout;

import jp.co.evrevan.utility.device.Device;
import jp.co.evrevan.utility.view.ActiveImageView;

public class TabImageView extends ActiveImageView {
    public TabImageView(Context context) {
        super(context);
    }

    /**
     * XMLからインスタンスを生成したときに呼ばれるコンストラクタです.
     *
     * @param context コンテキスト
     * @param attrs   xml属性
     */
    public TabImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * インスタンス生成時に呼ばれるコンストラクタです.
     *
     * @param context       コンテキスト
     * @param attrs         xml属性
     * @param defStyleAttr  デフォルトスタイル属性
     */
    public TabImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageResource(int id){
        super.setImageResource(id);

        int tab_width;
        int image_width;
        int image_height;

        Display display = Device.display(getContext());
        Point size = new Point();
        display.getSize(size);
        tab_width = size.x;

        // The bitmap is decoded only to read its pixel size.
        Bitmap image = BitmapFactory.decodeResource(this.getResources(), id);
        image_width = image.getWidth();
        image_height = image.getHeight();

        // The screen width is divided by TAB_LENGTH() as integers before the float cast, then by
        // the image width. For example, 1080 / 5 = 216, so a 108 px wide, 50 px high image gets
        // scale 2.0 and height 100.
        float scale = (float)(tab_width / OreApplicationBase.instance(getContext()).constData.TAB_LENGTH()) / image_width;

        // Needs LinearLayout.LayoutParams already attached, so the view must sit inside a
        // LinearLayout before this is called.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        getLayoutParams().height = (int)(image_height * scale);
        params.weight = 1.0F;
    }
}
