/*
 * Shows a four-page welcome guide with a row of indicator images, and leaves for the login screen
 * from a button on the last page. The four page views are inflated once into views, and the
 * adapter adds and removes those same instances as the pager asks. A page change swaps the
 * indicator images to match the page, and tapping an indicator moves the pager to its page. The
 * button records through AppContext that the first start is over, then opens login and finishes.
 */
package com.rennemex.merchantedition.kdbib.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.rennemex.kdbib.AppContext;
import com.rennemex.kdbib.R;
import com.rennemex.kdbib.mobile.ui.login.UILogin;
import com.rennemex.kdbib.AppManager;

import java.util.ArrayList;
import java.util.List;

public class UIIntroduction extends Activity implements View.OnClickListener {
    private ViewPager pager;
    private Button lijietiyanBtn;
    /**
     * Holds the inflated page views in display order. Its size sets the page count, and the
     * adapter serves these instances by index.
     */
    private List<View> views = new ArrayList<View>();
    /**
     * Indicators for pages 0 to 3 in order, so five marks the fourth page.
     */
    private ImageView one, two, three, five;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with AppManager before any view is set.
        AppManager.getInstance().putActivity(this);
        setContentView(R.layout.me_welcome_main);

        one = (ImageView) findViewById(R.id.one);
        two = (ImageView) findViewById(R.id.two);
        three = (ImageView) findViewById(R.id.three);
        five = (ImageView) findViewById(R.id.five);

        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);
        five.setOnClickListener(this);

        pager = (ViewPager) findViewById(R.id.welcome_guidePages);

        views.add(View.inflate(this, R.layout.me_welcome_one, null));
        views.add(View.inflate(this, R.layout.me_welcome_two, null));
        views.add(View.inflate(this, R.layout.me_welcome_three, null));
        views.add(View.inflate(this, R.layout.me_welcome_five, null));
        // The start button sits in the fourth inflated page, at index 3, so it is looked up there
        // and not in the activity layout.
        lijietiyanBtn = (Button) views.get(3).findViewById(R.id.welcome_open);
        lijietiyanBtn.setOnClickListener(this);
        pager.setAdapter(new MyAdapter());

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Each position from 0 to 3 gives exactly one indicator the pressed image and the
                // rest the normal one. Any other position leaves the images unchanged.
                switch (position) {
                    case 0:
                        one.setImageResource(R.drawable.welcome_pressd);
                        two.setImageResource(R.drawable.welcome_nomal);
                        three.setImageResource(R.drawable.welcome_nomal);
                        five.setImageResource(R.drawable.welcome_nomal);
                        break;
                    case 1:
                        one.setImageResource(R.drawable.welcome_nomal);
                        two.setImageResource(R.drawable.welcome_pressd);
                        three.setImageResource(R.drawable.welcome_nomal);
                        five.setImageResource(R.drawable.welcome_nomal);
                        break;
                    case 2:
                        one.setImageResource(R.drawable.welcome_nomal);
                        two.setImageResource(R.drawable.welcome_nomal);
                        three.setImageResource(R.drawable.welcome_pressd);
                        five.setImageResource(R.drawable.welcome_nomal);
                        break;
                    case 3:
                        one.setImageResource(R.drawable.welcome_nomal);
                        two.setImageResource(R.drawable.welcome_nomal);
                        three.setImageResource(R.drawable.welcome_nomal);
                        five.setImageResource(R.drawable.welcome_pressd);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @SuppressWarnings("deprecation")
    public class MyAdapter extends PagerAdapter {


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removes the same instance that instantiateItem added, so the view can be added again
            // when the pager returns to that page.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            container.addView(views.get(position));
            return views.get(position);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome_open:
                // Clears the first-start flag before opening login and finishing this screen.
                AppContext.setFirstStart(this, false);
                Intent intent = new Intent(this, UILogin.class);
                startActivity(intent);
                finish();
                break;
            case R.id.one:
                // Each indicator selects its page. The page change listener then updates the
                // images.
                pager.setCurrentItem(0);
                break;
            case R.id.two:
                pager.setCurrentItem(1);
                break;
            case R.id.three:
                pager.setCurrentItem(2);
                break;
            case R.id.five:
                pager.setCurrentItem(3);
                break;
            default:
                break;
        }
    }
}
