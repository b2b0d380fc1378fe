/*
 * Builds the app's side navigation drawer: an expandable menu of live channels, program videos,
 * schedules and optional special programs, under a header with login, register and logout
 * controls. On creation it posts a form request through a shared Volley queue. The reply supplies
 * an advertising banner for the host activity and the list of special programs, after which
 * prepareListData fills the list and wires its click handlers. Child and header taps go through
 * changeFragment, which closes the drawer, stops any playing media and swaps the activity's main
 * content fragment. Login state lives in shared preferences and in the static token and account
 * ids of Constants; setUserLogin loads these and a successful logout reply clears them.
 */
package com.melvelix.android.tv5online.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melvelix.android.tv5online.ActivityFragmentParent;
import com.melvelix.android.tv5online.FragmentParent;
import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.adapter.AdapterExpandableList;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.SharedPreference;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelMenuTVSpecial;
import com.melvelix.android.tv5online.model.ModelSlideMenuList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the header's login, register and logout views; list clicks are
 * handled by listeners that prepareListData attaches.
 */
public class FragmentSlideMenu extends FragmentParent implements View.OnClickListener {

    private TextView mTVRegister, mTVLogin;
    private ImageView mIMVUser;
    private ExpandableListView mEPListView;
    /**
     * Keyed by each header's title, so two headers with the same title would share one child list;
     * a null value marks a header that has no children.
     */
    private HashMap<String, List<ModelSlideMenuList>> mListDataChild;
    private List<ModelSlideMenuList> mListDataHeader;
    private ProgressBar mProgressBar;

    /**
     * Menu ids only select a branch in changeFragment's switch. The *_GROUP values are instead
     * positions in mListDataHeader as prepareListData builds it: 0 is TV online, 3 program video,
     * 4 schedule and 5 the special group.
     */
    private final int LOGIN_MENU = 101;
    private final int REGISTER_MENU = 102;
    private final int TV_ONLINE_MENU = 103;
    private final int PROGRAM_VIDEO_MENU = 106;
    private final int PROGRAM_SCHEDULE_MENU = 107;
    private final int PROGRAM_SPECIAL_MENU = 108;
    private final int TV_ONLINE_GROUP = 0;
    private final int PROGRAM_VIDEO_GROUP = 3;
    private final int PROGRAM_SCHEDULE_GROUP = 4;
    private final int PROGRAM_SPECIAL_GROUP = 5;
    /**
     * Child value for entries that have no list row, such as login and register.
     */
    private final int NO_CHILD_ITEM = -1;

    /**
     * Filled from the reply's special_list in index order and null until a reply is parsed, which
     * prepareListData checks for; it is also passed whole to FragmentProgramSpecial.
     */
    private ArrayList<ModelMenuTVSpecial> mArrModelMenuTVSpecial;

    /**
     * One listener serves every banner load, so its record of already shown URLs lasts as long as
     * this fragment.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slide_menu, container, false);

        mIMVUser = (ImageView) view.findViewById(R.id.image_user);
        mLLNoMember = (LinearLayout) view.findViewById(R.id.layout_no_member);
        mLLMember = (LinearLayout) view.findViewById(R.id.layout_member);
        mTVLogin = (TextView) view.findViewById(R.id.text_login);
        mBTLogout = (Button) view.findViewById(R.id.button_logout);
        mTVRegister = (TextView) view.findViewById(R.id.text_register);
        mTVUserName = (TextView) view.findViewById(R.id.text_name);
        mTVUserEmail = (TextView) view.findViewById(R.id.text_email);
        mEPListView = (ExpandableListView) view.findViewById(R.id.expand_listview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

        mTVLogin.setOnClickListener(this);
        mTVRegister.setOnClickListener(this);
        mBTLogout.setOnClickListener(this);

        // The menu is requested at once only when the host activity reports a connection;
        // otherwise the user must confirm the no connection dialog, whose OK button starts one
        // attempt anyway.
        if (((ActivityFragmentParent) getActivity()).isConnection) {
            new LoadingJSONData().execute();
        } else {
            showConfirmDialogForExit(getActivity(),
                    R.string.text_error, R.string.text_error_no_connection);
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    new LoadingJSONData().execute();
                }
            });
        }

        // Loads the saved token and account ids into Constants; the queued request reads them when
        // Volley asks for its params, not when the task starts.
        setUserLogin();

        return view;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Turning a phone (not a tablet, as judged by isTablet) to landscape closes the drawer
        // with animation; tablets, and turns to portrait, leave it as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!isTablet(mContext)) {
                if (Constants.mSlideMenu != null) {
                    Constants.mSlideMenu.close(true);
                }
            }
        }
    }

    /**
     * Hides the spinner first, so it goes away whatever the status is. Only a status equal to
     * STATUS_000 goes on to show the banner and build the menu; any other status leaves the list
     * empty. A missing key makes a getter throw JSONException, and the response listener then
     * builds the menu without specials.
     */
    private void getJsonData(JSONObject json) throws JSONException {

        mProgressBar.setVisibility(View.GONE);

        if (json.getJSONObject("status").getString("status")
                .compareTo(Constants.STATUS_000) == 0) {

            final JSONObject objResult = json.getJSONObject("result");
            String image_banner = objResult.getString("banner_img");

            // The banner target URL is saved to preferences under a resource-named key; the tap
            // handler below reads it again from objResult.
            SharedPreference.commitStringSharedPreference(mContext,
                    mContext.getResources().getString(R.string.text_advertise_url_banner_preference),
                    objResult.getString("banner_url"));

            // The same default banner drawable is used while loading, for an empty URI and on
            // failure, so in each of those cases the slot shows that image.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.banner_adv)
                    .showImageForEmptyUri(R.drawable.banner_adv)
                    .showImageOnFail(R.drawable.banner_adv)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .build();

            // Sets up the global ImageLoader singleton from the activity before it is used here;
            // displayImage needs an initialised loader.
            ImageLoaderConfiguration config =
                    new ImageLoaderConfiguration.Builder(getActivity())
                            .build();
            ImageLoader.getInstance().init(config);

            ImageLoader mImageLoader = ImageLoader.getInstance();
            // The banner view belongs to the host activity, so this fragment sets both the
            // activity's banner image and its click action.
            ImageView mIMVBanner = ((ActivityFragmentParent) getActivity()).mIMVBanner;
            mImageLoader.displayImage(image_banner, mIMVBanner, options,
                    animateFirstListener);

            mIMVBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A tap opens banner_url with an ACTION_VIEW intent; if the key is
                        // missing, the exception is only logged.
                        Uri uri = Uri.parse(objResult.getString("banner_url"));
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            JSONObject objResultTVSpecial = objResult.getJSONObject("special_list");
            // A fresh list each time, so a repeated reply replaces the specials instead of adding
            // to them.
            mArrModelMenuTVSpecial = new ArrayList<ModelMenuTVSpecial>();

            // Special programs are keyed by their index: "0", "1", ...
            for (int i = 0; ; i++) {
                // The scan stops at the first missing index. Example: keys "0", "1" and "3" yield
                // two entries, because "2" is absent and "3" is never reached.
                String count = String.format("%d", i);
                if (objResultTVSpecial.has(count)) {
                    ModelMenuTVSpecial model = new ModelMenuTVSpecial();
                    JSONObject obj = objResultTVSpecial.getJSONObject(count);
                    model.setId(obj.getString("special_id"));
                    model.setTitle(obj.getString("title"));
                    mArrModelMenuTVSpecial.add(model);
                } else {
                    break;
                }
            }

            // Runs only after mArrModelMenuTVSpecial is filled, so the special group can be
            // included.
            prepareListData();

        }
    }

    /**
     * STATUS_300 counts as a successful logout. Even then, the saved account, name, email and
     * token are blanked, the member layout hidden and the static ids reset only when the user
     * presses OK on the information dialog. Any other status shows the server message as a warning
     * and keeps the session. Both paths stop the progress dialog that SystemLogout opened.
     */
    private void getJsonLogoutData(JSONObject json) throws JSONException {

        JSONObject objStatus = json.getJSONObject("status");
        if (objStatus.getString("status").compareTo(Constants.STATUS_300)
                == 0) {
            mProgress.stopProgressDialog();
            showWarningDialog(mContext, R.string.text_information, objStatus
                    .getString("message"));
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blank strings are what setUserLogin treats as logged out, so the next start
                    // shows the login and register links again.
                    Resources resource = mContext.getResources();
                    SharedPreference.commitStringSharedPreference(mContext,
                            resource.getString(R.string.text_account_preference),
                            "");
                    SharedPreference.commitStringSharedPreference(mContext,
                            resource.getString(R.string.text_username_preference),
                            "");
                    SharedPreference.commitStringSharedPreference(mContext,
                            resource.getString(R.string.text_email_preference),
                            "");
                    SharedPreference.commitStringSharedPreference(mContext,
                            resource.getString(R.string.text_token_preference),
                            "");
                    mBTLogout.setVisibility(View.GONE);
                    mLLNoMember.setVisibility(View.VISIBLE);
                    mLLMember.setVisibility(View.GONE);

                    Constants.mStrTokenId = "";
                    Constants.mStrAccountId = "";

                    // On tablets the host activity shows its own member layout, which has to be
                    // hidden as well.
                    if (isTablet(mContext)) {
                        ((ActivityFragmentParent) getActivity()).mLLMember.setVisibility(View.GONE);
                    }

                    mDialog.dismiss();
                }
            });
        } else {
            mProgress.stopProgressDialog();
            showWarningDialog(mContext, R.string.text_warning, objStatus
                    .getString("message"));
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
    }

    /**
     * Rebuilds both collections from scratch and sets a new adapter, so a second call, such as
     * after a failed parse followed by a later success, replaces the whole menu. Headers are added
     * in a fixed order that the *_GROUP constants depend on; inserting or reordering a header
     * shifts the groups and sends child taps to the wrong screen.
     */
    private void prepareListData() {

        mListDataHeader = new ArrayList<ModelSlideMenuList>();
        mListDataChild = new HashMap<String, List<ModelSlideMenuList>>();

        ModelSlideMenuList list1 = new ModelSlideMenuList();
        list1.setImageId(R.drawable.image_menu_tv_online);
        list1.setTitle(mContext.getResources().getString(R.string.text_tv_online));
        mListDataHeader.add(list1);

        ModelSlideMenuList list2 = new ModelSlideMenuList();
        list2.setImageId(R.drawable.image_menu_radio_online);
        list2.setTitle(mContext.getResources().getString(R.string.text_radio_online));
        mListDataHeader.add(list2);

        ModelSlideMenuList list3 = new ModelSlideMenuList();
        list3.setImageId(R.drawable.image_menu_tv_video);
        list3.setTitle(mContext.getResources().getString(R.string.text_tv_video));
        mListDataHeader.add(list3);

        ModelSlideMenuList list4 = new ModelSlideMenuList();
        list4.setImageId(R.drawable.image_menu_program_video);
        list4.setTitle(mContext.getResources().getString(R.string.text_program_video));
        mListDataHeader.add(list4);

        ModelSlideMenuList list5 = new ModelSlideMenuList();
        list5.setImageId(R.drawable.image_menu_program_schedule);
        list5.setTitle(mContext.getResources().getString(R.string.text_program_schedule));
        mListDataHeader.add(list5);

        // TV online gets live TV5, live TGN and the web cam, in that order; program video gets the
        // TV5 and TGN program entries; schedule gets the plain TV5 and TGN entries. These child
        // positions are what changeFragment compares with the channel constants.
        ArrayList<ModelSlideMenuList> arrTVOnline = new ArrayList<ModelSlideMenuList>();
        ArrayList<ModelSlideMenuList> arrTVProgram = new ArrayList<ModelSlideMenuList>();

        ModelSlideMenuList channel1 = new ModelSlideMenuList();
        channel1.setImageId(R.drawable.image_menu_logo_tv5);
        channel1.setTitle(mContext.getResources().getString(R.string.text_name_tv5));

        ModelSlideMenuList channel2 = new ModelSlideMenuList();
        channel2.setImageId(R.drawable.image_menu_logo_tgn);
        channel2.setTitle(mContext.getResources().getString(R.string.text_name_tgn));

        ModelSlideMenuList channel1Live = new ModelSlideMenuList();
        channel1Live.setImageId(R.drawable.image_menu_logo_tv5);
        channel1Live.setTitle(mContext.getResources().getString(R.string.text_name_live_tv5));
        arrTVOnline.add(channel1Live);

        ModelSlideMenuList channel2Live = new ModelSlideMenuList();
        channel2Live.setImageId(R.drawable.image_menu_logo_tgn);
        channel2Live.setTitle(mContext.getResources().getString(R.string.text_name_live_tgn));
        arrTVOnline.add(channel2Live);

        ModelSlideMenuList channel1Program = new ModelSlideMenuList();
        channel1Program.setImageId(R.drawable.image_menu_logo_tv5);
        channel1Program.setTitle(mContext.getResources().getString(R.string.text_name_program_tv5));
        arrTVProgram.add(channel1Program);

        ModelSlideMenuList channel2Program = new ModelSlideMenuList();
        channel2Program.setImageId(R.drawable.image_menu_logo_tgn);
        channel2Program.setTitle(mContext.getResources().getString(R.string.text_name_program_tgn));
        arrTVProgram.add(channel2Program);

        ModelSlideMenuList channel3 = new ModelSlideMenuList();
        channel3.setImageId(R.drawable.image_menu_logo_web_cam);
        channel3.setTitle(mContext.getResources().getString(R.string.text_name_web_cam));
        arrTVOnline.add(channel3);

        final ArrayList<ModelSlideMenuList> arrChannel = new ArrayList<ModelSlideMenuList>();
        arrChannel.add(channel1);
        arrChannel.add(channel2);

        mListDataChild.put(mListDataHeader.get(0).getTitle(), arrTVOnline);
        // Radio online and TV video get null children, so they have nothing to expand.
        mListDataChild.put(mListDataHeader.get(1).getTitle(), null);
        mListDataChild.put(mListDataHeader.get(2).getTitle(), null);
        mListDataChild.put(mListDataHeader.get(3).getTitle(), arrTVProgram);
        mListDataChild.put(mListDataHeader.get(4).getTitle(), arrChannel);

        // The special group is added only when there is at least one special; with none, group 5
        // does not exist and PROGRAM_SPECIAL_GROUP never matches.
        if (mArrModelMenuTVSpecial != null && mArrModelMenuTVSpecial.size() > 0) {

            ModelSlideMenuList list6 = new ModelSlideMenuList();
            list6.setImageId(R.drawable.image_menu_program_special);
            list6.setTitle(mContext.getResources().getString(R.string.text_program_special));
            mListDataHeader.add(list6);

            ArrayList<ModelSlideMenuList> arrProgram = new ArrayList<ModelSlideMenuList>();

            for (int i = 0; i < mArrModelMenuTVSpecial.size(); i++) {
                ModelSlideMenuList channel = new ModelSlideMenuList();
                // Special children get a zero image id and the reply's titles. Child i matches
                // mArrModelMenuTVSpecial index i, which lets changeFragment pass the tapped
                // position straight to FragmentProgramSpecial.
                channel.setImageId(0);
                channel.setTitle(mArrModelMenuTVSpecial.get(i).getTitle());
                arrProgram.add(channel);
            }

            mListDataChild.put(mListDataHeader.get(5).getTitle(), arrProgram);

        }

        mEPListView.setAdapter(new AdapterExpandableList(mContext,
                mListDataHeader, mListDataChild));
        // The first group opens at once, and because the group click handler below consumes taps
        // on group 0, tapping its header does not collapse it.
        mEPListView.expandGroup(0);
        mEPListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Example: tapping the second child of group 3 calls
                // changeFragment(PROGRAM_VIDEO_MENU, 1). Returning true marks every child tap as
                // handled, including taps in groups with no mapping.
                if (groupPosition == TV_ONLINE_GROUP) {
                    changeFragment(TV_ONLINE_MENU, childPosition);
                } else if (groupPosition == PROGRAM_VIDEO_GROUP) {
                    changeFragment(PROGRAM_VIDEO_MENU, childPosition);
                } else if (groupPosition == PROGRAM_SCHEDULE_GROUP) {
                    changeFragment(PROGRAM_SCHEDULE_MENU, childPosition);
                } else if (groupPosition == PROGRAM_SPECIAL_GROUP) {
                    changeFragment(PROGRAM_SPECIAL_MENU, childPosition);
                }
                return true;
            }
        });

        mEPListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The first group consumes the click so it stays expanded
                return groupPosition == 0;
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Login and register ignore the child argument, so they pass NO_CHILD_ITEM.
        if (v.equals(mTVLogin)) {
            changeFragment(LOGIN_MENU, NO_CHILD_ITEM);
        } else if (v.equals(mTVRegister)) {
            changeFragment(REGISTER_MENU, NO_CHILD_ITEM);
        } else if (v.equals(mBTLogout)) {
            // Logout follows the same pattern as loading: it starts at once when connected, and
            // otherwise after the user confirms the no connection dialog.
            if (((ActivityFragmentParent) getActivity()).isConnection) {
                new SystemLogout().execute();
            } else {
                showConfirmDialogForExit(getActivity(),
                        R.string.text_error, R.string.text_error_no_connection);
                mOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        new SystemLogout().execute();
                    }
                });
            }
        }
    }

    /**
     * Closes the drawer, stops any running player and replaces the content of R.id.layout_fragment
     * with the screen chosen by mMenuId; an id outside the switch commits an empty transaction.
     * commitAllowingStateLoss lets the change go through even after the activity has saved its
     * state, at the cost that the change may not survive a restore.
     */
    private void changeFragment(int mMenuId, int child) {
        Constants.mSlideMenu.close(true);
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        if (Constants.mFMMediaPlayer != null) {
            Constants.mFMMediaPlayer.stopMediaPlayer();
        }

        switch (mMenuId) {
            case LOGIN_MENU: {
                FragmentLogin fragment = new FragmentLogin();
                ft.replace(R.id.layout_fragment, fragment);
            }
            break;
            case REGISTER_MENU: {
                FragmentRegister fragment = new FragmentRegister();
                ft.replace(R.id.layout_fragment, fragment);
            }
            break;
            case TV_ONLINE_MENU: {
                // The child position picks the channel string. A match with TV_TGN_CHANNEL or
                // TV_WEB_CAM_CHANNEL picks those channels; any other position falls back to TV5.
                // The next two branches repeat the same rule.
                String channel = mContext.getResources()
                        .getString(R.string.text_tv5_channel);
                if (child == Constants.TV_TGN_CHANNEL) {
                    channel = mContext.getResources()
                            .getString(R.string.text_tgn_channel);
                } else if (child == Constants.TV_WEB_CAM_CHANNEL) {
                    channel = mContext.getResources()
                            .getString(R.string.text_web_cam_channel);
                }
                FragmentTVOnline fragment = new FragmentTVOnline();
                Bundle arg = new Bundle();
                arg.putString("selected_channel", channel);
                fragment.setArguments(arg);
                ft.replace(R.id.layout_fragment, fragment);
            }
            break;
            case PROGRAM_VIDEO_MENU: {
                String channel = mContext.getResources()
                        .getString(R.string.text_tv5_channel);
                if (child == Constants.TV_TGN_CHANNEL) {
                    channel = mContext.getResources()
                            .getString(R.string.text_tgn_channel);
                } else if (child == Constants.TV_WEB_CAM_CHANNEL) {
                    channel = mContext.getResources()
                            .getString(R.string.text_web_cam_channel);
                }
                // Resets the static category index to 0 each time program video is opened from the
                // menu, so an earlier choice does not carry over.
                Constants.mIndexCategory = 0;
                FragmentProgramVideoList fragment = new FragmentProgramVideoList();
                Bundle arg = new Bundle();
                arg.putString("selected_channel", channel);
                fragment.setArguments(arg);
                ft.replace(R.id.layout_fragment, fragment);
            }
            break;
            case PROGRAM_SCHEDULE_MENU: {
                String channel = mContext.getResources()
                        .getString(R.string.text_tv5_channel);
                if (child == Constants.TV_TGN_CHANNEL) {
                    channel = mContext.getResources()
                            .getString(R.string.text_tgn_channel);
                } else if (child == Constants.TV_WEB_CAM_CHANNEL) {
                    channel = mContext.getResources()
                            .getString(R.string.text_web_cam_channel);
                }
                FragmentProgramSchedule fragment = new FragmentProgramSchedule();
                Bundle arg = new Bundle();
                arg.putString("selected_channel", channel);
                fragment.setArguments(arg);
                ft.replace(R.id.layout_fragment, fragment);
            }
            break;
            case PROGRAM_SPECIAL_MENU:
                // Passes the tapped position together with the whole special list, so the
                // receiving fragment can look the entry up by index.
                FragmentProgramSpecial fragment = new FragmentProgramSpecial();
                Bundle arg = new Bundle();
                arg.putInt("program_selected_child", child);
                arg.putSerializable("program_special_list", mArrModelMenuTVSpecial);
                fragment.setArguments(arg);
                ft.replace(R.id.layout_fragment, fragment);
                break;
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Reads the saved profile and session. The member layout replaces the login links only when
     * both name and email are non-empty; otherwise the layout stays as inflated. The token and
     * account ids are copied into Constants in every case, so later requests send them even when
     * they are blank.
     */
    private void setUserLogin() {
        String mUserName = SharedPreference.getStringSharedPreference(mContext,
                getString(R.string.text_username_preference));
        String mEmail = SharedPreference.getStringSharedPreference(mContext,
                getString(R.string.text_email_preference));
        Constants.mStrTokenId = SharedPreference.getStringSharedPreference(mContext,
                getString(R.string.text_token_preference));
        Constants.mStrAccountId = SharedPreference.getStringSharedPreference(mContext,
                getString(R.string.text_account_preference));
        if (mUserName.compareTo("") != 0 && mEmail.compareTo("") != 0) {
            mTVUserName.setText(mUserName);
            mTVUserEmail.setText(mEmail);
            mBTLogout.setVisibility(View.VISIBLE);
            mLLNoMember.setVisibility(View.GONE);
            mLLMember.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades a banner in over 2000 ms the first time a given URI finishes loading; later loads of
     * the same URI appear without animation. Loads that end with a null bitmap are not recorded,
     * so a later successful load still fades in.
     */
    private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * The synchronized wrapper guards each contains and add call against concurrent access,
         * though the check and the add remain two separate calls.
         */
        final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 2000);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * doInBackground only builds and queues a Volley request. The network work runs on Volley's
     * own threads, and the listeners are delivered on the main thread, which is why they can touch
     * views. The task ends once the request is queued, so onPostExecute has nothing left to do.
     */
    private class LoadingJSONData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final HttpConnectionHelper helper = new HttpConnectionHelper();

            final Response.Listener<String> responseListener =
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                String tmp = encodeStringToUTF8(response);
                                JSONObject json = new JSONObject(tmp);

                                getJsonData(json);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The menu's own entries need nothing from the reply.
                                mProgressBar.setVisibility(View.GONE);
                                prepareListData();
                            }
                        }
                    };

            final Response.ErrorListener errorListener =
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mProgressBar.setVisibility(View.GONE);
                            // Tries again after a while, not at once, so that an offline device
                            // does not send it in an endless loop; the menu loads once it is back.
                            mEPListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // isAdded stops the retry chain once the fragment has been
                                    // detached.
                                    if (isAdded()) {
                                        new LoadingJSONData().execute();
                                    }
                                }
                            }, 5000);
                        }
                    };

            // Posts to the main service, naming the remote method in the form field "method". The
            // token and account ids come from Constants at the moment Volley asks for the params.
            final StringRequest objRequest = new StringRequest(Request.Method.POST,
                    helper.URL_MAIN_SERVICE,
                    responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap();
                    params.put("method", helper.URL_MENU_SPECIAL);
                    params.put("token_id", Constants.mStrTokenId);
                    params.put("account_id", Constants.mStrAccountId);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            // Each attempt gets 20000 ms, with Volley's default retry count and backoff
            // multiplier; the error listener fires only after these are used up.
            objRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            SingletonHelper.VOLLEYQUEUE.add(objRequest);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner on the main thread before the request is queued; both listener
            // paths hide it again.
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    /**
     * Uses the same queued-request pattern as LoadingJSONData, but for logout, and with a progress
     * dialog instead of the inline spinner.
     */
    private class SystemLogout extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final HttpConnectionHelper helper = new HttpConnectionHelper();

            final Response.Listener<String> responseListener =
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                String tmp = encodeStringToUTF8(response);
                                JSONObject json = new JSONObject(tmp);

                                getJsonLogoutData(json);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showUnreadableReply();
                            }
                        }
                    };

            final Response.ErrorListener errorListener =
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mProgress.stopProgressDialog();
                            int id = R.string.text_error_no_connection;
                            // The message depends on isConnection: no connection when the device
                            // is offline, and a time out when the activity believes it is online.
                            // OK retries the logout with a new task.
                            if (((ActivityFragmentParent) getActivity()).isConnection) {
                                id = R.string.text_error_connection_time_out;
                            }
                            showConfirmDialogForExit(getActivity(),
                                    R.string.text_error, id);
                            mOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDialog.dismiss();
                                    new SystemLogout().execute();
                                }
                            });
                        }
                    };

            final StringRequest objRequest = new StringRequest(Request.Method.POST,
                    helper.URL_MAIN_SERVICE,
                    responseListener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap();
                    // Sends the current token and account ids, which the success path in
                    // getJsonLogoutData clears.
                    params.put("method", helper.URL_LOGOUT);
                    params.put("token_id", Constants.mStrTokenId);
                    params.put("account_id", Constants.mStrAccountId);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            objRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            SingletonHelper.VOLLEYQUEUE.add(objRequest);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // getJsonLogoutData and the error listener close the dialog opened here.
            mProgress.showProgressDialog(getActivity());
            super.onPreExecute();
        }
    }

}
