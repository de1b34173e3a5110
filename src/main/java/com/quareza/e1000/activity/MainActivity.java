package com.quareza.e1000.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quareza.e1000.GlobalApplication;
import com.quareza.e1000.R;
import com.quareza.e1000.fragment.gallery.MediaBaseFragment;
import com.quareza.e1000.fragment.main.BaseFragment;
import com.quareza.e1000.fragment.main.GalleryFragment;
import com.quareza.e1000.fragment.main.HomeFragment;
import com.quareza.e1000.fragment.main.SettingFragment;
import com.quareza.e1000.item.MediaContentItem;
import com.quareza.e1000.view.CustomViewPager;
import com.quareza.e1000.view.TabContainerView;

import java.util.ArrayList;

/**
 * The main screen: Home, Gallery and Setting as tabs. It hands the BLE state and messages on to
 * the tab fragments while their views exist, and runs the gallery's download / share / delete
 * bar for the selected items.
 */
public class MainActivity extends BaseActivity implements GalleryFragment.BottomSheetListener, TabContainerView.TabContainerSelectListener, ViewPager.OnPageChangeListener {

    private CustomViewPager mViewPager;
    private TabContainerView mTabContainer;
    private LinearLayout mBottomSheet;
    private TextView mBottomSheetActionTv;

    private final BaseFragment[] mFragments = {new HomeFragment(), new GalleryFragment(), new SettingFragment()};
    private int mBottomSheetAction;
    private MediaBaseFragment mBottomSheetFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hideHeader();
        super.onCreate(savedInstanceState);
        setBodyView(R.layout.activity_main);

        mViewPager = findViewById(R.id.main_pager);
        mViewPager.stopScroll(true);
        mViewPager.setOffscreenPageLimit(mFragments.length - 1);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return mFragments[position];
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }
        });
        mViewPager.addOnPageChangeListener(this);

        mTabContainer = findViewById(R.id.main_tab);
        ArrayList<int[]> tabItems = new ArrayList<>();
        tabItems.add(new int[]{R.drawable.ic_tab_off, R.drawable.ic_tab_on, R.string.tab_home});
        tabItems.add(new int[]{R.drawable.ic_tab_off, R.drawable.ic_tab_on, R.string.tab_gallery});
        tabItems.add(new int[]{R.drawable.ic_tab_off, R.drawable.ic_tab_on, R.string.setting_2});
        mTabContainer.setItems(tabItems);
        mTabContainer.setListener(this);

        mBottomSheet = findViewById(R.id.main_bottom_sheet);
        mBottomSheetActionTv = findViewById(R.id.bottom_sheet_action);
        mBottomSheetActionTv.setOnClickListener(this);
        findViewById(R.id.bottom_sheet_cancel).setOnClickListener(this);

        // The tab fragments get the BLE state and messages while their views exist: registering
        // hands them the current state at once, then every change.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle savedInstanceState) {
                if (f instanceof BaseFragment) {
                    getBLEManager().addConnectStateListener((BaseFragment) f);
                }
            }

            @Override
            public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                if (f instanceof BaseFragment) {
                    getBLEManager().removeConnectStateListener((BaseFragment) f);
                }
            }
        }, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplication.getGlobalApplicationContext().setCurrentActivity(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.bottom_sheet_action) {
            runBottomSheetAction();
        } else if (v.getId() == R.id.bottom_sheet_cancel) {
            closeBottomSheet();
        }
    }

    @Override
    public void onBackPressed() {
        if (mBottomSheet.getVisibility() == View.VISIBLE) {
            closeBottomSheet();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void clickedAction(int action, MediaBaseFragment fragment) {
        mBottomSheetAction = action;
        mBottomSheetFragment = fragment;
        int titleRes = R.string.bottom_sheet_delete;
        if (action == ACTION_DOWNLOAD) {
            titleRes = R.string.bottom_sheet_download;
        } else if (action == ACTION_SHARE) {
            titleRes = R.string.share;
        }
        mBottomSheetActionTv.setText(titleRes);
        mBottomSheet.setVisibility(View.VISIBLE);
    }

    private void runBottomSheetAction() {
        if (mBottomSheetFragment == null) {
            return;
        }
        if (mBottomSheetFragment.getSelectedCnt() <= 0) {
            Toast.makeText(this, R.string.select_alert_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (mBottomSheetAction) {
            case ACTION_DOWNLOAD:
                mBottomSheetFragment.multipleDownload();
                closeBottomSheet();
                break;
            case ACTION_SHARE:
                ArrayList<Uri> uris = new ArrayList<>();
                for (MediaContentItem item : mBottomSheetFragment.getSelectedItems()) {
                    if (item.getThumbnailUri() != null) {
                        uris.add(item.getThumbnailUri());
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("*/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                closeBottomSheet();
                break;
            case ACTION_DELETE:
                mBottomSheetFragment.deleteSelectedItem(new MediaBaseFragment.DeleteListener() {
                    @Override
                    public void deleted() {
                        Toast.makeText(MainActivity.this, R.string.deleted, Toast.LENGTH_SHORT).show();
                        closeBottomSheet();
                    }
                });
                break;
        }
    }

    private void closeBottomSheet() {
        mBottomSheet.setVisibility(View.GONE);
        mBottomSheetFragment = null;
        ((GalleryFragment) mFragments[1]).selectMode(0);
    }

    @Override
    public void selected(int position) {
        mViewPager.setCurrentItem(position, false);
    }

    @Override
    public void onPageSelected(int position) {
        mTabContainer.setCurrentPosition(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
