/*
 * Builds the app's main screen from an AppInfo and wires up its navigation. populateLayout picks a
 * layout by body.layout and hands it to tab, drawer, list or grid setup. The premium flag can add
 * an image slider above the list or grid. Every kind of navigation records the chosen component in
 * the shared appInfo.index. List and grid taps replace R.id.container with a MenuFragment and add
 * it to the back stack, while tabs and the drawer swap views in place. The slider is sized after
 * its first layout pass and then advanced by a Timer.
 */
package com.telrolia.mubeng.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrolia.mubeng.R;
import com.telrolia.mubeng.adapter.component.ComponentAdapter;
import com.telrolia.mubeng.adapter.component.ComponentGridAdapter;
import com.telrolia.mubeng.adapter.component.ComponentListAdapter;
import com.telrolia.mubeng.adapter.component.ComponentPagerAdapter;
import com.telrolia.mubeng.adapter.SlidePagerAdapter;
import com.telrolia.mubeng.menu.MenuFragment;
import com.telrolia.mubeng.model.AppInfo;
import com.telrolia.mubeng.wdg.ehgv;
import com.telrolia.mubeng.wdg.tl.avtl;

import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

public class LayoutBuilder {
	private static final String TAG = LayoutBuilder.class.getSimpleName();

	public static void populateLayout(Context context, FrameLayout viewContainer, AppInfo body) {
		final LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		// Clearing the old views lets a repeated call replace the screen. It also detaches any
		// previous slider pager, which cancels that pager's timer.
		viewContainer.removeAllViews();

		// Codes 0 and 1 give tabs, 2 gives a drawer, 4 and 6 give a list, and 5 and 7 give a grid.
		// Any other value, such as 3, is laid out like 0.
		if (body.layout == 0) {
			// Inflating with a null root drops the layout_* attributes of the XML root, so addView
			// later gives the view default layout parameters.
			view = mInflater.inflate(R.layout.ap_v_top, null);
			setupTabNavigation(context, view, body);
		} else if (body.layout == 1) {
			view = mInflater.inflate(R.layout.ap_view_btm, null);
			setupTabNavigation(context, view, body);
		} else if (body.layout == 2) {
			view = mInflater.inflate(R.layout.ap_view_lft, null);
			setupDrawerLayout(context, view, body);
		} else if (body.layout == 4) {
			view = mInflater.inflate(R.layout.ap_view_lst, null);
			setupListNavigation(context, view, body);
		} else if (body.layout == 6) {
			// The slider variant is used only when the premium flag is stored. Without it, code 6
			// builds the same screen as code 4.
			if (new SessionPrefs(context).getLayoutPremiumFlag()) {
				view = mInflater.inflate(R.layout.ap_view_lst_slider, null);
				setupScrollSlider(context, view, body);
			} else {
				view = mInflater.inflate(R.layout.ap_view_lst, null);
			}
			setupListNavigation(context, view, body);
		} else if (body.layout == 7) {
			if (new SessionPrefs(context).getLayoutPremiumFlag()) {
				view = mInflater.inflate(R.layout.ap_v_grid_slider, null);
				setupScrollSlider(context, view, body);
				ehgv gridView = view.findViewById(R.id.grid_list);
				gridView.setExpanded(true);
			} else {
				view = mInflater.inflate(R.layout.ap_v_grid, null);
			}
			setupGridNavigation(context, view, body);
		} else if (body.layout == 5) {
			view = mInflater.inflate(R.layout.ap_v_grid, null);
			setupGridNavigation(context, view, body);
		} else {
			view = mInflater.inflate(R.layout.ap_v_top, null);
			setupTabNavigation(context, view, body);
		}
		viewContainer.addView(view);
	}

	/**
	 * Positions at or past the component count are ignored. The context must be an
	 * AppCompatActivity, or the cast fails. The back stack entry lets Back return to the previous
	 * screen.
	 */
	public static void showPagerFragment(Context context, AppInfo appInfo, int position) {
		if (position < appInfo.components.size()) {
			appInfo.index = position;
			MenuFragment fragment = MenuFragment.newInstance(appInfo.components.get(position), appInfo.header, appInfo);
			((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
					.addToBackStack(fragment.getClass().getName())
					.commit();
		}
	}

	/**
	 * The selected tab gets a darkened theme colour and the others the plain theme colour. There
	 * must be at least as many tabs as components, and tabs with no custom view are skipped.
	 */
	private static void updateTabColors(Context context, ViewPager pager, avtl tab, AppInfo appInfo) {
		int selectedItem = pager.getCurrentItem();
		int count = appInfo.components.size();
		for (int i = 0; i < count; i++) {
			View tabView = tab.getTabAt(i).getCustomView();
			if (tabView != null) {
				int color = (selectedItem == i) ?
						AppHelper.darkenColor(AppHelper.getThemeColor(context)) : AppHelper.getThemeColor(context);
				tabView.setBackgroundColor(color);
			}
		}
	}

	/**
	 * An out-of-range position leaves the content frame empty, because the old view has already
	 * been removed.
	 */
	private static void selectDrawerItem(Context context, DrawerLayout drawerLayout, FrameLayout frameLayout, AppInfo appInfo, int position) {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawers();
		}
		frameLayout.removeAllViews();
		if (position < appInfo.components.size()) {
			appInfo.index = position;
			frameLayout.addView(ComponentViewFactory.createComponentView(context, frameLayout, appInfo.components.get(position), appInfo.header, appInfo));
		}
	}

	private static void setupTabNavigation(Context context, View view, AppInfo appInfo) {
		avtl tab = view.findViewById(R.id.navigation_layout);
		int themeColor = AppHelper.getThemeColor(context);
		tab.setBackgroundColor(themeColor);
		tab.addAllMenuItems(appInfo);
		ViewPager pager = view.findViewById(R.id.navigation_pager);
		pager.setAdapter(new ComponentPagerAdapter(context, appInfo, appInfo.header));
		// Swiping the pager selects the matching tab, which runs onTabSelected and so keeps the
		// index and colours in step.
		pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tab));
		tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab selected) {
				// Passing false jumps to the page without a scroll animation.
				pager.setCurrentItem(selected.getPosition(), false);
				appInfo.index = selected.getPosition();
				updateTabColors(context, pager, tab, appInfo);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab selected) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab selected) {

			}
		});

		// Selecting the first tab fires onTabSelected, which moves the pager and sets
		// appInfo.index to 0.
		if (tab.getTabAt(0) != null) {
			TabLayout.Tab tabOne = tab.getTabAt(0);
			tabOne.select();
		}

		// Applies the colours directly as well, so the tabs are coloured even if selecting the
		// first tab fires no onTabSelected.
		updateTabColors(context, pager, tab, appInfo);
	}

	/**
	 * Sets the slider height from its measured width with integer maths. For example, ratios of 16
	 * wide and 9 high turn a width of 1080 into 1080 * 9 / 16 = 607. A width ratio of 0 throws
	 * ArithmeticException. The listener is removed so that the size change does not run this again
	 * on the next layout pass.
	 */
	private static void resizeSlider(ViewTreeObserver.OnGlobalLayoutListener listener, final ScrollView scrollView, RelativeLayout layout, Context context) {
		int parentWidth = layout.getWidth();
		int widthRatio = context.getResources().getInteger(R.integer.app_slider_layout_width_ratio);
		int heightRatio = context.getResources().getInteger(R.integer.app_slider_layout_height_ratio);
		int calculatedHeight = parentWidth * heightRatio / widthRatio;

		// LinearLayout parameters assume the slider's parent is a LinearLayout.
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, calculatedHeight));
		// Posted so the scroll runs after the new height has been laid out, leaving the view at
		// the top.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			layout.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			layout.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	/**
	 * Only content_frame comes from the inflated view. The drawer, toolbar, header and list are
	 * looked up in the activity's own layout, which must already contain them.
	 */
	private static void setupDrawerLayout(Context context, View view, AppInfo appInfo) {
		final FrameLayout navLayout = view.findViewById(R.id.content_frame);
		Activity activity = (Activity) context;
		final DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		ImageView drawerHeaderImageView = activity.findViewById(R.id.drawer_header_icon);
		TextView drawerHeaderTextView = activity.findViewById(R.id.drawer_header_text);
		drawerHeaderTextView.setText(appInfo.name);
		// The header logo URL is the base AppHelper.appIconUrl with the icon name appended.
		String logo = AppHelper.appIconUrl + appInfo.icon;
		Glide.with(context).load(logo).apply(AppHelper.defaultImageOptions()).into(drawerHeaderImageView);

		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
		DrawerArrowDrawable drawable = drawerToggle.getDrawerArrowDrawable();
		drawable.setColor(ContextCompat.getColor(context, R.color.colorWhite));
		// Makes the toggle show the icon for the drawer's current open or closed state.
		drawerToggle.syncState();

		ListView mDrawerList = activity.findViewById(R.id.drawer_list);
		mDrawerList.setAdapter(new ComponentListAdapter(context, R.layout.lst_ap_viw_drw_ment, appInfo));
		AdapterView.OnItemClickListener mDrawerClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectDrawerItem(context, drawerLayout, navLayout, appInfo, position);
			}
		};

		// Shows the first component before any tap.
		selectDrawerItem(context, drawerLayout, navLayout, appInfo, 0);
		mDrawerList.setOnItemClickListener(mDrawerClickListener);
		mDrawerList.setBackgroundColor(AppHelper.getThemeColor(context));
		mDrawerList.setSelector(new ColorDrawable(AppHelper.darkenColor(AppHelper.getThemeColor(context))));
	}

	/**
	 * Works the same way as showPagerFragment, for taps on the grid.
	 */
	private static void showGridMenuFragment(Context context, AppInfo appInfo, int position) {
		if (position < appInfo.components.size()) {
			appInfo.index = position;
			MenuFragment fragment = MenuFragment.newInstance(appInfo.components.get(position), appInfo.header, appInfo);
			((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
					.addToBackStack(fragment.getClass().getName())
					.commit();
		}
	}

	private static void setupListNavigation(Context context, View view, AppInfo appInfo) {
		ListView mListView = view.findViewById(R.id.drawer_list);
		mListView.setAdapter(new ComponentAdapter(context, R.layout.l_a_v_l_c, appInfo));
		AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPagerFragment(context, appInfo, position);
			}
		};

		mListView.setOnItemClickListener(mListClickListener);
		mListView.setBackgroundColor(AppHelper.getThemeColor(context));
		mListView.setSelector(new android.graphics.drawable.ColorDrawable(AppHelper.darkenColor(AppHelper.getThemeColor(context))));
	}

	private static void setupGridNavigation(Context context, View view, AppInfo appInfo) {
		GridView mListGrid = view.findViewById(R.id.grid_list);
		mListGrid.setAdapter(new ComponentGridAdapter(context, R.layout.l_a_v_g_c, appInfo));

		AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showGridMenuFragment(context, appInfo, position);
			}
		};

		mListGrid.setOnItemClickListener(mListClickListener);
		mListGrid.setBackgroundColor(AppHelper.getThemeColor(context));
		mListGrid.setSelector(new android.graphics.drawable.ColorDrawable(AppHelper.darkenColor(AppHelper.getThemeColor(context))));
	}

	private static void setupScrollSlider(Context context, View view, AppInfo appInfo) {
		final ScrollView scrollView = view.findViewById(R.id.scroll_view);
		scrollView.setBackgroundColor(AppHelper.getThemeColor(context));
		final RelativeLayout sliderLayout = view.findViewById(R.id.slider_layout);
		// Waits for a layout pass because the slider's width is 0 until it has been measured.
		sliderLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				resizeSlider(this, scrollView, sliderLayout, context);
				// Runs once, after resizeSlider has removed this listener.
				setupAutoSlider(context, view, appInfo);
			}
		});
	}

	private static void setupAutoSlider(Context context, View view, AppInfo appInfo) {
		ViewPager myPager = view.findViewById(R.id.slider_pager);
		myPager.setAdapter(new SlidePagerAdapter(context, appInfo));
		CircleIndicator indicator = view.findViewById(R.id.slider_indicator);
		indicator.setViewPager(myPager);
		final int sliderCount = appInfo.sliders.size();
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			public void run() {
				// Wraps around at the end. With 3 slides, item 2 goes to 0, and any other item
				// goes forward by one.
				int nextIndex = myPager.getCurrentItem() == sliderCount - 1 ? 0 : myPager.getCurrentItem() + 1;
				myPager.setCurrentItem(nextIndex, true);
			}
		};

		// Timer runs on its own thread, so each tick is posted to the main-thread handler before
		// the pager is touched. sliderInterval is in seconds; a value of 0 or less makes
		// Timer.schedule throw IllegalArgumentException. The timer ends when the pager leaves its
		// window, as when the layout is rebuilt or the activity is destroyed.
		final Timer timer = new Timer();
		myPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				timer.cancel();
			}
		});
		// The first advance comes one interval after scheduling. For example, an interval of 5
		// gives 5000 ms to the first advance and 5000 ms between later ones.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(runnable);
			}
		}, appInfo.sliderInterval * 1000, appInfo.sliderInterval * 1000);
	}
}
