/*
 * A pager page that inflates the gallery_container layout into itself and hands most of its work
 * to the single local GalleryView it finds there. Menu creation, item selection and back presses
 * reach that gallery only while it is visible. When it is hidden, these calls return false.
 * Activation, activity lifecycle and refresh calls are forwarded whatever the visibility, and
 * activity results are ignored. Every constructor runs initView, so the gallery reference is set
 * before any other method can use it.
 */
package com.zentatia.vpai.gallery;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zentatia.vpai.R;
import com.zentatia.vpai.VPaiMainView;
import com.zentatia.vpai.widget.IPagerView;

public class GalleryContainer extends IPagerView {
    public static final String TAG = "GalleryContainer";
    private GalleryView mLocalGallery;

    private VPaiMainView mParentView;

    public GalleryContainer(Context context) {
        super(context);
        initView();
    }

    public GalleryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GalleryContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView(){
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gallery_container, this);
        // Looked up once here; every other method dereferences this field, so the layout must hold
        // a GalleryView under this id.
        mLocalGallery = (GalleryView) findViewById(R.id.local_files_view);
    }

    public void initData() {
        mLocalGallery.initData();
    }

    public void setParentView(VPaiMainView v){
        mParentView = v;
        // The same parent is passed on to the gallery, which keeps its own reference.
        mLocalGallery.setParentView(mParentView);
    }

    public void showLocalGallery(){
        mLocalGallery.setVisibility(View.VISIBLE);
    }

    public void showOssGallery(){
        mLocalGallery.setVisibility(View.GONE);
        // Hiding the gallery also ends its selection mode, so it is not left selecting while
        // invisible.
        mLocalGallery.quitSelectionMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // A hidden gallery contributes no menu, and false is returned.
        if (mLocalGallery.getVisibility() == View.VISIBLE){
            return mLocalGallery.onCreateOptionsMenu(inflater, menu);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (mLocalGallery.getVisibility() == View.VISIBLE){
            return mLocalGallery.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onActivate() {
        // Unlike the menu and back handling, this is forwarded even when the gallery is hidden.
        mLocalGallery.onActivate();
    }

    @Override
    public void onDeactivate() {
        mLocalGallery.onDeactivate();
    }

    @Override
    public void onActivityPause() {
        mLocalGallery.onActivityPause();
    }

    @Override
    public void onActivityResume() {
        mLocalGallery.onActivityResume();
    }

    @Override
    public void onActivityStart() {
        mLocalGallery.onActivityStart();
    }

    @Override
    public void onActivityStop() {
        mLocalGallery.onActivityStop();
    }

    @Override
    public void onActivityDestroy() {
        mLocalGallery.onActivityDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // A hidden gallery never consumes the back press, so false is returned.
        if (mLocalGallery.getVisibility() == View.VISIBLE){
            return mLocalGallery.onBackPressed();
        }
        return false;
    }

    @Override
    public void refresh() {
        mLocalGallery.refresh();
    }
}
