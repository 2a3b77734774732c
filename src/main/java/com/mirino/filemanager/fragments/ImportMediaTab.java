/*
 * Shows imported media files as a vertical list of groups, filtered by the media types passed in
 * the fragment arguments. On each resume it creates the selection helper once, copies the type
 * array from the arguments into mediaTypeList once, then posts inflateView to the main thread.
 * inflateView queries Realm through getImportDataByTime, switches between the empty-state
 * container and the list container, and posts lazyLoadView, which attaches the layout manager and
 * ImportMediaAdapter and hides the progress bar. onPause detaches the adapter and turns selection
 * off, so the next resume rebuilds the list from fresh data.
 */
package com.mirino.filemanager.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirino.filemanager.MainActivity;
import com.mirino.filemanager.R;
import com.mirino.filemanager.adapter.ImportMediaAdapter;
import com.mirino.filemanager.data.AudioInfo;
import com.mirino.filemanager.data.DocInfo;
import com.mirino.filemanager.data.MediaInfo;
import com.mirino.filemanager.data.PictureInfo;
import com.mirino.filemanager.data.VideoInfo;
import com.mirino.filemanager.db.RealmHelper;
import com.mirino.filemanager.holder.RecentMediaHolder;
import com.mirino.filemanager.interfaces.Emptyable;
import com.mirino.filemanager.interfaces.Exportable;
import com.mirino.filemanager.interfaces.OnMultiSelectionImpl;
import com.mirino.filemanager.model.MediaModel;
import com.mirino.filemanager.utils.Constants;
import com.mirino.filemanager.utils.Logger;
import com.mirino.filemanager.utils.Util;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tab that lists imported media, grouped from the Realm import data.
 */

public class ImportMediaTab extends Fragment implements Exportable,
        Emptyable {

    private static final String TAG = "com.mirino.filemanager" + ImportMediaTab.class.getSimpleName();

    private RecyclerView mRecyclerView;

    /**
     * One inner list per Realm result set, keeping only non-empty groups; the whole list is
     * replaced on each inflateView call.
     */
    private List<List<MediaInfo>> importMedia;
    /**
     * Filled only while empty, so later changes to the arguments are not picked up by this
     * instance.
     */
    private final List<Constants.MEDIA_TYPE> mediaTypeList = new ArrayList<>();; 
    
    //This object is the one responsible to solve all the interactions for multi selection
    private OnMultiSelectionImpl multiSelection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master_layout, container, false);
    }

    @Override
    public void onResume() {
        Logger.qaLog(Logger.DEBUG, TAG, "onResume() called");
        super.onResume();
        Bundle b = this.getArguments();

        // Created once and kept across pause and resume; onPause only disables selection and does
        // not discard the helper.
        if(multiSelection == null) {
            multiSelection = new OnMultiSelectionImpl(getContext(), this); 
        }
        
        // Without this guard every resume would append the same types again.
        if(mediaTypeList.size() == 0) {
        	try {
        		// If the arguments or the key are missing, the cast or asList throws and the
        		// exception is only printed, leaving the list empty; getImportDataByTime then
        		// matches nothing and the tab shows its empty state.
        		mediaTypeList.addAll(Arrays.asList((Constants.MEDIA_TYPE[]) b.getSerializable(Constants.ARG_MEDIA_TYPE)));
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        }
        
        // Posting runs the build after the current resume pass on the main looper; inflateView
        // still checks for a null view because the fragment may be gone by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				inflateView();
			}
		});
    }

    private void inflateView() {
        // The data is loaded before the view check, so importMedia is refreshed even when the
        // method returns early.
        importMedia = getImportDataByTime();

        // It seem like user has quickly changed the tab or something fucked up
        // which killed the fragment. Let's not proceed forward.

        final View view = getView();
        if (view == null) {
            Logger.qaLog(Logger.INFO, TAG, "importmediatab -> view is null, returning");
            return;
        }

        // Each visibility is changed only when it differs from the wanted state, so repeated calls
        // leave unchanged views alone.
        if (importMedia == null || importMedia.size() == 0) {

            Logger.qaLog(Logger.INFO, TAG, "ImportMediaTab ->  setting media view to empty");
            View rvView = view.findViewById(R.id.recyclerViewContainer);
            if(rvView != null && rvView.getVisibility() != View.GONE) {
                rvView.setVisibility(View.GONE);
            }
            rvView = view.findViewById(R.id.emptyViewContainer);
            if(rvView !=  null && rvView.getVisibility() != View.VISIBLE) {
                rvView.setVisibility(View.VISIBLE);
            }
            final TextView emptyText = view.findViewById(R.id.emptySubHeader);
            if(emptyText != null) {
                emptyText.setText(getResources().getString(R.string.gallery_tab_empty_tab_sub_header));
            }
            return;
        }
        

        
        View currentView = getView();
        if (currentView != null) {
            View layoutView = currentView.findViewById(R.id.emptyViewContainer); //Hide the empty layout if it's visible
            if (layoutView != null && layoutView.getVisibility() != View.GONE) {
                layoutView.setVisibility(View.GONE);
            }
            layoutView = currentView.findViewById(R.id.recyclerViewContainer);
            if (layoutView != null && layoutView.getVisibility() != View.VISIBLE) {
                getView().findViewById(R.id.recyclerViewContainer).setVisibility(View.VISIBLE);
            }
            // Re-bound on every call because onPause clears the adapter and the view hierarchy may
            // have been recreated.
            mRecyclerView = currentView.findViewById(R.id.recyclerView);

            // A zero delay still queues lazyLoadView behind messages already pending on the view's
            // handler, so the visibility changes above are handled first.
            ImportMediaTab.this.getView().postDelayed(lazyLoadView, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the adapter drops the list's hold on the media groups while paused;
        // inflateView on the next resume attaches a new one.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            System.gc();
        }
        // Selection mode is switched off whenever the tab leaves the foreground.
        if(multiSelection != null) {
            multiSelection.setSelectionEnabled(false);
        }
    }
    
    
    /**
     * Reads importMedia and mRecyclerView, which inflateView assigns, so it must only run after
     * inflateView has reached its non-empty branch.
     */
    private final Runnable lazyLoadView = new Runnable(){
  	    @Override
  	    public void run(){
  	    	
  	    	if (getView() == null) {
  	  			Logger.qaLog(Logger.DEBUG, TAG, "getView is null in " + this.getClass().getName());
  	  			return;
  	  		}

  	    	// If the layout has no recyclerView, nothing is attached and the progress bar stays
  	    	// visible.
  	    	if (getView().findViewById(R.id.recyclerView) != null) {

  	            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
  	            mRecyclerView.setLayoutManager(layoutManager);

  	     		// A new adapter is built on each run around the current importMedia, sharing the
  	     		// multiSelection helper so item interactions go through it.
  	     		ImportMediaAdapter adapter = new ImportMediaAdapter(getContext(), importMedia, multiSelection);
  	            mRecyclerView.setAdapter(adapter);

  	            // When only one row is visible, forward touches to that row's inner list
  	            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {

  	                @Override
  	                public boolean onTouch(View v, MotionEvent event) {
  	                    try {
  	                        // The cast assumes the visible row's holder is a RecentMediaHolder; a
  	                        // null or different holder throws and the catch below swallows it.
  	                        if(layoutManager.findFirstVisibleItemPosition() == layoutManager.findLastVisibleItemPosition()) {
  	                            final RecentMediaHolder holder = (RecentMediaHolder) mRecyclerView.findViewHolderForAdapterPosition(layoutManager.findLastVisibleItemPosition());
  	                            holder.recyclerView.onTouchEvent(event);
  	                        }
  	                    } catch (Throwable e) {
  	                        // do nothing
  	                    }
  	                    // Returning false leaves the event to the outer RecyclerView as well, so
  	                    // both the outer and the inner list receive the same touch.
  	                    return false;
  	                }
  	            });
  	         
  	            
  	            // The progress bar is hidden only after the adapter has been attached.
  	            getView().findViewById(R.id.progressBarContainer).setVisibility(View.GONE);
  	            
  	    		try {
					// Lets the activity update its export button now that content is shown; a
					// missing activity instance raises NullPointerException, which is only
					// printed.
					MainActivity.getInstance().changeExportButtonState();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
  	
  	           
  	        }
  	    }
  	};


    /**
     * Example: with types PICTURE and VIDEO and import rows for an image /a.jpg, an audio file
     * /b.mp3 and an image inside the shared folder, the result is one group holding a PictureInfo
     * for /a.jpg. When nothing matches it returns an empty outer list, not null.
     */
    private List<List<MediaInfo>> getImportDataByTime() {

        List<List<MediaInfo>> finalList = new ArrayList<>();

        // Prefix of paths left out of the tab, built from the name returned by
        // Util.sharedFolderName.
        String bstSharedFolder = "/mnt/" + Util.sharedFolderName(getContext()) + "/BstSharedFolder/";

        List<RealmResults<MediaModel>> importData = new ArrayList<RealmResults<MediaModel>>();
        RealmHelper realmHelper = new RealmHelper(getContext());
        // Only one result set is added, so the outer list holds at most one group.
        importData.add(realmHelper.getImportData());

        if (importData == null || importData.size() == 0) {
            return null;
        }
        List<MediaInfo> fileContents=null;


        for (int j = 0; j < importData.size(); ++j) {
            final RealmResults<MediaModel> imports = importData.get(j);

            fileContents = new ArrayList<MediaInfo>();

            // Files inside the shared folder are skipped
            for (MediaModel mediaModel : imports) {
                // Because the prefix ends with a slash, this excludes files inside that folder.
                if(!mediaModel.getFilePath().startsWith(bstSharedFolder)) {
                    // A row is added only when its model type equals the matching constant and
                    // that type was requested in the arguments.
                    if (mediaTypeList.contains(Constants.MEDIA_TYPE.PICTURE) && mediaModel.getMediaType() ==  MediaModel.MEDIA_TYPE_IMAGE) {
                        PictureInfo pictureInfo = new PictureInfo();
                        pictureInfo.setFilePath(mediaModel.getFilePath());
                        fileContents.add(pictureInfo);
                    }

                    if (mediaTypeList.contains(Constants.MEDIA_TYPE.VIDEO) && mediaModel.getMediaType() ==  MediaModel.MEDIA_TYPE_VIDEO) {
                        VideoInfo videoInfo = new VideoInfo();
                        videoInfo.setFilePath(mediaModel.getFilePath());
                        fileContents.add(videoInfo);
                    }

                    if (mediaTypeList.contains(Constants.MEDIA_TYPE.AUDIO) && mediaModel.getMediaType() ==  MediaModel.MEDIA_TYPE_AUDIO) {
                        AudioInfo audioInfo = new AudioInfo();
                        audioInfo.setFilePath(mediaModel.getFilePath());
                        fileContents.add(audioInfo);
                    }

                    if (mediaTypeList.contains(Constants.MEDIA_TYPE.OTHERS) && mediaModel.getMediaType() ==  MediaModel.MEDIA_TYPE_OTHERS) {
                        DocInfo docInfo = new DocInfo();
                        docInfo.setFilePath(mediaModel.getFilePath());
                        fileContents.add(docInfo);
                    }
                }
            }

            // Empty groups are dropped, so a fully filtered result gives an empty outer list,
            // which inflateView treats as the empty state.
            if (fileContents != null && fileContents.size() > 0)
                finalList.add(fileContents);
        }

        return finalList;
    }

	/*
	 * Enables or disables multi selection.
	 * */
    @Override
    public void setMultiSelection(boolean selectionEnabled) {
        // The helper is null before the first onResume, and calls made then are ignored.
        if(multiSelection != null) {
            multiSelection.setSelectionEnabled(selectionEnabled);
        }
    }

    /**
     * Reloads the data and refreshes the view.
     */
    public void refreshData() {
        // Runs synchronously, unlike the posted call in onResume, and touches views, so it must be
        // called on the main thread.
        inflateView();
    }

    @Override
    public boolean isEmpty() {
        // A missing view counts as empty; the layout must contain emptyViewContainer or this
        // throws.
        return getView() == null || getView().findViewById(R.id.emptyViewContainer).getVisibility() == View.VISIBLE;
    }

}
