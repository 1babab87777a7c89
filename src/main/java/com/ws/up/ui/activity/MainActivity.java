/*
 * Builds the main screen from activity_main: a header whose on and off icons send an on/off action
 * to the first group, and a bottom bar of three or four tabs that drives a ViewPager. onCreate
 * sets the layout, then runs initTabs and initHeader; the SdkEntry config flag customSdkEnabled
 * decides whether the settings tab exists and whether the bulb icon opens fragment 12 or finishes
 * the activity. PageChangeListener keeps tab highlighting in step with the pager, using
 * selectedTab as the previously shown page. onResume schedules refreshTask on the TaskPool queue
 * and onPause removes it; the task counts first-group devices whose channel reports state 4 and
 * posts the header updates through uiHandler.
 */
package com.ws.up.ui.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ws.sdk.SdkEntry;
import com.ws.sdk.api.DeviceCallback;
import com.ws.up.R;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.adapter.TabPagerAdapter;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.TaskPool;

import java.util.ArrayList;
import java.util.List;

/**
 * Main activity: a header with on/off controls and bottom tabs over a view pager.
 */
public class MainActivity extends BaseActivity
{
    // *********************************************************************************************
    // Static data
    // *********************************************************************************************
    private static final String logTag = MainActivity.class.getSimpleName();

    /**
     *       The header layout (ViewGroup).
     */
    private RelativeLayout headerLayout;

    /**
     *       The "On" icon
     */
    private ImageView onIcon;
    /**
     *      The "Off" icon
     */
    private ImageView offIcon;
    /**
     *      The "On" label (text)
     */
    private TextView onText;
    /**
     *      The "Off" label (text)
     */
    private TextView offText;

    /**
     *      The "connected Num" label (text)
     */
    private TextView connectedNumText;
    /**
     *      The "bulb" icon
     */
    private ImageView bulbIcon;

    /**
     * Callback object taken from the SdkEntry device API during initHeader.
     */
    private DeviceCallback sdkSession;

    /**
     * Bulb icon click handler, wired only when customSdkEnabled is set: it bounces the clicked
     * view, then asks UiHelper to open fragment 12.
     */
    private static void toggleHeader(View v)
    {
        UiHelper.bounce(v);
        UiHelper.openFragment(12);
    }

    /**
     * Bulb icon click handler when customSdkEnabled is off; the icon then shows a back arrow, and
     * finishing the activity goes through BaseActivity.finish.
     */
    private void exitOnClick(View v){
        this.finish();
    }

    /**
     * Switch the first group off.
     */
    final void onOffClick(View v)
    {
        // Highlight the Off label and grey the On label, the mirror image of onOnClick.
        offText.setTextColor(0xFFFF7E00);
        onText.setTextColor(0xFF6C6C6C);
        // The off action is sent to the first group as a whole, not to a single device.
        CoreData.getFirstGroup().sendItem(new StandardSlave.OnOffAct(false));
        // The bounce animates the label, not the icon that was clicked.
        UiHelper.bounce(offText);
    }

    /**
     * Switch the first group on.
     */
    final void onOnClick(View v)
    {
        onText.setTextColor(0xFFFF7E00);
        offText.setTextColor(0xFF6C6C6C);
        CoreData.getFirstGroup().sendItem(new StandardSlave.OnOffAct(true));
        UiHelper.bounce(onText);
        SdkEntry.getDeviceApi();
    }

    /**
     * Initialize the header with icons and a sub-header.
     */
    private void initHeader()
    {

        // These lookups need the content view set in onCreate first; before setContentView they
        // would return null.
        headerLayout = (RelativeLayout) findViewById(R.id.rlHeader);

        onIcon = (ImageView) findViewById(R.id.ivOn);
        offIcon = (ImageView) findViewById(R.id.ivOff);
        onText = (TextView) findViewById(R.id.tvOn);
        offText = (TextView) findViewById(R.id.tvOff);
        sdkSession = SdkEntry.getDeviceApi().getCallback();

        // Icons forward their clicks to the handlers that recolour the labels and send the on/off
        // action.
        onIcon.setOnClickListener(view ->{onOnClick(view);});
        offIcon.setOnClickListener(view ->{onOffClick(view);});

        connectedNumText = (TextView) findViewById(R.id.tvConnedNum);
        bulbIcon = (ImageView) findViewById(R.id.ivBulbSelect);

        // Without the custom SDK the bulb becomes a 24 dp back arrow, vertically centred, with a 4
        // dp left margin, and it closes the screen instead of opening fragment 12.
        if (!SdkEntry.getConfig().customSdkEnabled) {
            bulbIcon.setImageResource(R.drawable.back_arrow);
            // Fresh parameters replace the ones from the layout file entirely, so any rules set
            // there for this icon are dropped.
            RelativeLayout.LayoutParams bulbIconParams = new RelativeLayout.LayoutParams(
                    UiHelper.dpToPxRounded(24), UiHelper.dpToPxRounded(24));
            // -1 is RelativeLayout.TRUE, which turns the centre-vertical rule on.
            bulbIconParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);
            bulbIconParams.setMargins(UiHelper.dpToPxRounded(4), 0, 0, 0);
            bulbIcon.setLayoutParams(bulbIconParams);
            bulbIcon.setOnClickListener(view -> {exitOnClick(view);});
        } else {
            bulbIcon.setOnClickListener(view -> {toggleHeader(view);});
        }
    }

    //*********************************************************************************************
    // Tabs manipulation
    //*********************************************************************************************
    private ViewPager viewPager;

    /**
     * Container for the tab items, filled in initTabs in the order color, interaction, scene,
     * settings.
     */
    private LinearLayout tabBar;

    /**
     * Page index per tab: color 0, interaction 1, scene 2, settings 3. This differs from the order
     * the fields are declared in.
     */
    private LinearLayout colorTab;
    private LinearLayout sceneTab;
    private LinearLayout interactionTab;
    private LinearLayout settingsTab;

    private ImageView colorIcon;
    private ImageView sceneIcon;
    private ImageView interactionIcon;
    private ImageView settingsIcon;

    private TextView colorText;
    private TextView sceneText;
    private TextView interactionText;
    private TextView settingsText;

    private TabPagerAdapter pagerAdapter;

    /**
     * Set in initTabs from the display width; for a 1080 px wide screen with four tabs these are
     * 270, 540 and 810.
     */
    private int tabWidth;
    private int secondTabOffset;
    private int thirdTabOffset;

    /**
     * Page whose tab is currently highlighted. It starts at 0 because initTabs highlights the
     * color tab.
     */
    private int selectedTab = 0;

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Highlights the tab of the new page, resets only the tab of the previous page
         * (selectedTab) to normal, then records the new page. Example: moving from page 2 to 0
         * highlights color and resets scene. If position equals selectedTab, the highlight is
         * reapplied and no tab is reset.
         */
        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    // Pages 0 to 2 pass true to notifyMainActivity; only the settings page (3)
                    // passes false.
                    UiHelper.notifyMainActivity(true);
                    colorIcon.setImageResource(R.drawable.tab_color_highlight);
                    colorText.setTextColor(getResources().getColor(R.color.yellowColor));

                    if (selectedTab == 1) {
                        interactionIcon.setImageResource(R.drawable.tab_interaction_normal);
                        interactionText.setTextColor(getResources().getColor(R.color.textColor));
                    } else if (selectedTab == 2){
                        sceneIcon.setImageResource(R.drawable.tab_scene_normal);
                        sceneText.setTextColor(getResources().getColor(R.color.textColor));
                    } else if (selectedTab == 3) {
                        // The settings views are assigned only when customSdkEnabled is set, so
                        // this branch relies on selectedTab reaching 3 only when the settings page
                        // exists.
                        settingsIcon.setImageResource(R.drawable.tab_settings_normal);
                        settingsText.setTextColor(getResources().getColor(R.color.textColor));
                    }
                    break;
                case 1:
                    UiHelper.notifyMainActivity(true);
                    interactionIcon.setImageResource(R.drawable.tab_interaction_highlight);
                    interactionText.setTextColor(getResources().getColor(R.color.yellowColor));

                    if (selectedTab == 0) {
                        colorIcon.setImageResource(R.drawable.tab_color_normal);
                        colorText.setTextColor(getResources().getColor(R.color.textColor));
                    } else if (selectedTab == 2) {
                        sceneIcon.setImageResource(R.drawable.tab_scene_normal);
                        sceneText.setTextColor(getResources().getColor(R.color.textColor));
                    } else if (selectedTab == 3) {
                        settingsIcon.setImageResource(R.drawable.tab_settings_normal);
                        settingsText.setTextColor(getResources().getColor(R.color.textColor));
                    }
                    break;
                case 2:
                    UiHelper.notifyMainActivity(true);
                    sceneIcon.setImageResource(R.drawable.tab_scene_highlight);
                    sceneText.setTextColor(getResources().getColor(R.color.yellowColor));

                    if (selectedTab == 0) {
                        colorIcon.setImageResource(R.drawable.tab_color_normal);
                        colorText.setTextColor(getResources().getColor(R.color.textColor));
                    } else if (selectedTab == 1) {
                        interactionIcon.setImageResource(R.drawable.tab_interaction_normal);
                        interactionText.setTextColor(getResources().getColor(R.color.textColor));
                    } else if (selectedTab == 3) {
                        settingsIcon.setImageResource(R.drawable.tab_settings_normal);
                        settingsText.setTextColor(getResources().getColor(R.color.textColor));
                    }
                    break;
                case 3:
                    UiHelper.notifyMainActivity(false);
                    settingsIcon.setImageResource(R.drawable.tab_settings_highlight);
                    settingsText.setTextColor(getResources().getColor(R.color.yellowColor));

                    if (selectedTab == 0) {
                        colorIcon.setImageResource(R.drawable.tab_color_normal);
                        colorText.setTextColor(getResources().getColor(R.color.textColor));
                    } else if (selectedTab == 1) {
                        interactionIcon.setImageResource(R.drawable.tab_interaction_normal);
                        interactionText.setTextColor(getResources().getColor(R.color.textColor));
                    } else if (selectedTab == 2) {
                        sceneIcon.setImageResource(R.drawable.tab_scene_normal);
                        sceneText.setTextColor(getResources().getColor(R.color.textColor));
                    }
                    break;
            }

            // Stored after the switch so the next call knows which tab to return to normal.
            selectedTab = position;
        }

        /**
         * Only the final page selection matters; scroll progress and state changes are ignored.
         */
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * Each tab holds a fixed pager index. setCurrentItem lets the pager's page-change callback do
     * the highlighting, so taps and swipes share one path.
     */
    private class TabClickListener implements View.OnClickListener {

        private int tabIndex;

        public TabClickListener(int index) {
            tabIndex = index;
        }

        @Override
        public void onClick(View arg0) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    /**
     * Initialised to 0.
     */
    private int pendingState = 0;

    /**
     * Builds the tab bar and the pager. It needs the activity_main layout to be set, and it must
     * run before any page change, because the listener touches the tab views.
     */
    private void initTabs() {
        viewPager = (ViewPager) findViewById(R.id.act_main_pager);
        tabBar = (LinearLayout) findViewById(R.id.llBottomTabs);

        // attachToRoot is false, so each tab takes layout parameters from tabBar but is only added
        // later, in a fixed order.
        colorTab = (LinearLayout) getLayoutInflater().inflate(
                R.layout.tab_item_layout, tabBar, false);
        interactionTab = (LinearLayout) getLayoutInflater().inflate(
                R.layout.tab_item_layout, tabBar, false);
        sceneTab = (LinearLayout) getLayoutInflater().inflate(
                R.layout.tab_item_layout, tabBar, false);
        // Without the custom SDK the settings tab is never inflated, so settingsTab, settingsIcon
        // and settingsText stay null.
        if (SdkEntry.getConfig().customSdkEnabled) {
            settingsTab = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.tab_item_layout, tabBar, false);
        }

        // The starting look, with color highlighted and the rest normal, matches selectedTab = 0.
        colorIcon = (ImageView) colorTab.findViewById(R.id.tab_img);
        colorIcon.setImageResource(R.drawable.tab_color_highlight);
        colorText = (TextView) colorTab.findViewById(R.id.tab_text);
        colorText.setText(R.string.color);
        colorText.setTextColor(getResources().getColor(R.color.yellowColor));

        interactionIcon = (ImageView) interactionTab.findViewById(R.id.tab_img);
        interactionIcon.setImageResource(R.drawable.tab_interaction_normal);
        interactionText = (TextView) interactionTab.findViewById(R.id.tab_text);
        interactionText.setText(R.string.interaction);
        interactionText.setTextColor(getResources().getColor(R.color.textColor));

        sceneIcon = (ImageView) sceneTab.findViewById(R.id.tab_img);
        sceneIcon.setImageResource(R.drawable.tab_scene_normal);
        sceneText = (TextView) sceneTab.findViewById(R.id.tab_text);
        sceneText.setText(R.string.scene);
        sceneText.setTextColor(getResources().getColor(R.color.textColor));

        if (SdkEntry.getConfig().customSdkEnabled) {
            settingsIcon = (ImageView) settingsTab.findViewById(R.id.tab_img);
            settingsIcon.setImageResource(R.drawable.tab_settings_normal);
            settingsText = (TextView) settingsTab.findViewById(R.id.tab_text);
            settingsText.setText(R.string.setting);
            settingsText.setTextColor(getResources().getColor(R.color.textColor));
        }

        // The order of addView sets the left-to-right order on screen, which must match the
        // indexes given to TabClickListener.
        tabBar.addView(colorTab);
        tabBar.addView(interactionTab);
        tabBar.addView(sceneTab);
        if (SdkEntry.getConfig().customSdkEnabled) {
            tabBar.addView(settingsTab);
        }

        // getSize fills the point with the display size in pixels; only the width is used.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        // The tab width is the screen width over the number of tabs
        if (SdkEntry.getConfig().customSdkEnabled) {
            // The width is split evenly; for example, 1080 px over 3 tabs gives 360 px per tab.
            tabWidth = (size.x / 4);
        } else {
            tabWidth = (size.x / 3);
        }
        // Offsets of the later tabs as multiples of one tab width, such as 720 and 1080 for a 360
        // px tab.
        secondTabOffset = tabWidth * 2;
        thirdTabOffset = tabWidth * 3;

        FragmentManager fManager = this.getSupportFragmentManager();
        // The page indexes given to the adapter match the tab indexes used by TabClickListener and
        // onPageSelected; 3 is added only with the custom SDK.
        ArrayList<Integer> indexList = new ArrayList<Integer>();
        indexList.add(0);
        indexList.add(1);
        indexList.add(2);
        if (SdkEntry.getConfig().customSdkEnabled) {
            indexList.add(3);
        }
        pagerAdapter = new TabPagerAdapter(fManager, indexList);
        viewPager.setAdapter(pagerAdapter);

        // The listener is set after the adapter. The initial page 0 is already drawn as
        // highlighted by the code above.
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setBackgroundColor(getResources().getColor(R.color.bg_frag_guider));

        // Tab clicks map to the same indexes as the pages: 0 color, 1 interaction, 2 scene, 3
        // settings.
        colorTab.setOnClickListener(new TabClickListener(0));
        interactionTab.setOnClickListener(new TabClickListener(1));
        sceneTab.setOnClickListener(new TabClickListener(2));
        if (SdkEntry.getConfig().customSdkEnabled) {
            settingsTab.setOnClickListener(new TabClickListener(3));
        }
    }

    /**
     * The counter (and value) of connected (online) devices.
     */
    int onlineCount = 0;

    /**
     * One shared instance, so onPause can remove exactly the task that onResume scheduled.
     */
    final private Runnable refreshTask = () -> {
        refreshOnlineCount();
    };

    /**
     * Update the online devices counter and refresh the header views
     */
    final void refreshOnlineCount()
    {
        // Count online devices
        onlineCount = 0;
        // Counts from scratch on each run over the first group's items.
        List<GroupCtrlItem> devs = CoreData.getFirstGroup().getItems();
        for(int i = 0; i < devs.size(); i++)
        {
            GroupCtrlItem gci = devs.get(i);
            // Items with no slave or no communication address never count as online.
            if(gci.getSlave() == null || gci.getSlave().getCommAddr() == null)
                continue;
            // Looks up the channel by the slave's address; a missing channel counts as offline.
            CommChannel commChan = CoreData.getInstance().connManager.getConnectionInfo(
                    gci.getSlave().getCommAddr());
            // Only a channel in state 4 is counted. Example: three items whose channels are in
            // states 4, 2 and 4 give onlineCount 2.
            if(commChan != null && commChan.getState() == 4)
                ++ onlineCount;
        }

        // Update online count and `main bulb' icon
        uiHandler.post(()-> {updateConnectedNum();});
        // Views are changed only through uiHandler, which was created with the activity on the UI
        // thread, so the counting above can run on whatever thread runs refreshTask.
        uiHandler.post(()-> {updateBulbIcon();});
    }

    /**
     * Update `bulb' icon (only)
     */
    final void updateBulbIcon()
    {
        // Without the custom SDK the icon stays the back arrow set in initHeader.
        if (!SdkEntry.getConfig().customSdkEnabled) {
            // The back arrow set in initHeader must not be replaced by a bulb image.
            return;
        }
        // A count of 0 shows the grey bulb; any count of 1 or more shows the normal bulb.
        this.bulbIcon.setImageResource(
                (onlineCount == 0? R.drawable.new_bulb_icon_gary : R.drawable.new_bulb_icon));
    }

    /**
     * Update the online (connected) devices number.
     */
    final void updateConnectedNum()
    {
        // Concatenating with an empty string turns the int into text, so 3 becomes "3"; passing
        // the int alone would call setText(int), which treats it as a string resource id.
        this.connectedNumText.setText(""+onlineCount);
    }

    //*********************************************************************************************
    // Set the visibility flag of the header
    //*********************************************************************************************
    public void setHeaderVisible(boolean visible)
    {
        // INVISIBLE keeps the header's space in the layout, unlike GONE, so views laid out
        // relative to it stay put.
        if (visible) {
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.INVISIBLE);
        }
    }

    //*********************************************************************************************
    // Activity operations
    //*********************************************************************************************
    /**
     * Is called after the check for 1st-run in LaunchActivity
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // BaseActivity.onCreate requests the no-title window feature, which has to happen before
        // setContentView below.
        super.onCreate(savedInstanceState);

        Log.i(logTag,"Start to create MainActivity...");

        setContentView(R.layout.activity_main);

        // Both init methods look up views, so they must follow setContentView.
        initTabs();
        initHeader();
    }

    @Override
    protected void onPause()
    {
        // BaseActivity.onPause clears CoreData.activity and may flush the database.
        super.onPause();

        // Stops the device-count refresh while the screen is not in front.
        TaskPool.getQueue().remove(refreshTask);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.i(logTag,"Resume MainActivity...");

        // Queues refreshTask on each resume with the arguments 1000 and 0; the removal in onPause
        // pairs with it.
        TaskPool.getQueue().schedule(refreshTask,1000L,0L);
    }

}
