/*
 * A base list screen that lets subclasses place inflated views in the R.id.top and R.id.bottom
 * containers or add them as list header and footer rows. It keeps a loading flag for subclasses to
 * set and read. Once setOnScrollListener is called, it turns list scroll positions into
 * onScrollTop and onScrollBottom calls and tells the adapter whether a fling is under way. The
 * Back key can also be routed to a toast-on-exit helper.
 */
package net.jaltatra;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jaltatra.adapter.AbsAdapter;
import net.jaltatra.utils.AlertDialogs;

public abstract class AbsListActivity extends ListActivity {

   public static final String TAG = "AbsListActivity";

   protected Context mContext = this;

   public View mListFooter;

   public View mListHeader;

   public TextView mTextListFooterExif;

   public TextView mTextListFooterTitle;

   public TextView mTextListHeaderExif;

   public TextView mTextListHeaderTitle;

   private View mFooter;

   private View mHeader;

   private boolean mIsLoading = false;

   private boolean mToast = false;

   /**
    * Adds the view to the R.id.bottom container, so the content view holding that ViewGroup must
    * already be set. A layout id of zero or less is ignored and mFooter keeps its previous value.
    */
   protected void addFooter(int layoutId) {
      if (layoutId > 0) {
         mFooter = View.inflate(this, layoutId, null);
         mFooter.setLayoutParams(new LinearLayout.LayoutParams(
               LinearLayout.LayoutParams.MATCH_PARENT,
               LinearLayout.LayoutParams.WRAP_CONTENT));
         ((ViewGroup) findViewById(R.id.bottom)).addView(mFooter);
      }
   }

   /**
    * Mirrors addFooter but adds the view to the R.id.top container.
    */
   protected void addHeader(int layoutId) {
      if (layoutId > 0) {
         mHeader = View.inflate(this, layoutId, null);
         mHeader.setLayoutParams(new LinearLayout.LayoutParams(
               LinearLayout.LayoutParams.MATCH_PARENT,
               LinearLayout.LayoutParams.WRAP_CONTENT));
         ((ViewGroup) findViewById(R.id.top)).addView(mHeader);
      }
   }

   protected View getFooter() {
      return mFooter;
   }

   protected View getHeader() {
      return mHeader;
   }

   /**
    * The view becomes a list row, so it counts in the item positions and totalItemCount that the
    * scroll listener sees.
    */
   public void initListFooter(int layoutId, View.OnClickListener listener) {
      if (layoutId > 0) {
         mListFooter = View.inflate(this, layoutId, null);
         mListFooter.setOnClickListener(listener);
         getListView().addFooterView(mListFooter);
      }
   }

   public void initListHeader(int layoutId, View.OnClickListener listener) {
      if (layoutId > 0) {
         mListHeader = View.inflate(this, layoutId, null);
         mListHeader.setOnClickListener(listener);
         getListView().addHeaderView(mListHeader);
      }
   }

   protected abstract void loadNewData();

   protected abstract void loadOldData();

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   protected abstract void onScrollTop();

   protected abstract void onScrollBottom();

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back is consumed here only after setToastWhenExit(true). Every other key, and Back with
      // the flag off, goes to the default handling.
      if (mToast && keyCode == KeyEvent.KEYCODE_BACK) {
         AlertDialogs.ToastExit(this, keyCode, event);
         return true;
      } else
         return super.onKeyDown(keyCode, event);
   }

   protected boolean isLoading() {
      return mIsLoading;
   }

   protected void setOnScrollListener() {
      getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

         // Remembers whether the top was already reported, so onScrollTop fires once each time the
         // list reaches row 0 and not on every scroll callback.
         private boolean isTop = false;

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem,
               int visibleItemCount, int totalItemCount) {
            // For example, with firstVisibleItem 10, 5 rows visible and 15 in total, the last row
            // is on screen. This is also true on every callback while the end stays visible, or
            // when all rows fit, so onScrollBottom can be called many times in a row.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
               Log.i(TAG, "onScrollBottom");
               onScrollBottom();
            }
            if (firstVisibleItem == 0) {
               if (!isTop) {
                  Log.i(TAG, "onScrollTop");
                  onScrollTop();
                  isTop = true;
               }
            } else {
               // Leaving the top re-arms the flag so the next return to row 0 reports again.
               isTop = false;
            }
         }

         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The list adapter must be an AbsAdapter or the cast fails. During a fling the adapter
            // is only told it is scrolling. In any other state it is also told to redraw.
            boolean mFlagFling = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            AbsAdapter adapter = (AbsAdapter) getListAdapter();
            if (adapter != null) {
               if (!mFlagFling)
                  adapter.notifyDataSetChanged();
               adapter.setScrollingStatus(mFlagFling);
            }
         }
      });
   }

   protected void setToastWhenExit(boolean toast) {
      mToast = toast;
   }

   protected void startLoading() {
      mIsLoading = true;
   }

   protected void stopLoading() {
      mIsLoading = false;
   }

   /**
    * Only mListHeader is checked. mTextListHeaderExif and mTextListHeaderTitle must already point
    * at views, since nothing here assigns them.
    */
   public void setListHeaderContent(String header, String exif) {
      if (mListHeader != null) {
         mTextListHeaderExif.setText(exif);
         mTextListHeaderTitle.setText(header);
      }
   }

   /**
    * Same rule as the header version: the two footer text views must already be set.
    */
   public void setListFooterContent(String header, String exif) {
      if (mListFooter != null) {
         mTextListFooterExif.setText(exif);
         mTextListFooterTitle.setText(header);
      }
   }
}
