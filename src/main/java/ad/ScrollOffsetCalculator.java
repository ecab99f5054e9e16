/*
 * Computes the distance between the bottom of a view's visible area and the end of its content,
 * capped by limit. It covers WebViews, ScrollViews, list views and other scrolling views matched
 * by reflection. The constructor picks one OffsetCalculator by view type and throws
 * IllegalArgumentException when none fits. The three reflection helpers are static, built lazily
 * on first need and shared by all instances; a helper whose construction throws stays null and is
 * tried again when a later constructor reaches it. The sentinel 214748364 means the distance could
 * not be determined.
 */
package ad;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ScrollView;

import com.five_corp.ad.FiveAdBounce;

public class ScrollOffsetCalculator {
   public static final String TAG = FiveAdBounce.class.getName();
   /**
    * Reflection helpers shared by every instance; each stays null until its first successful
    * construction.
    */
   public static ScrollMethodCache paddedViewReflection = null;
   public static ScrollViewClassHolder listViewReflection = null;
   public static RecyclerViewReflector recyclerReflection = null;
   public final int direction;
   public OffsetCalculator calculator;

   public ScrollOffsetCalculator(View view, int direction) {
      this.direction = direction;
      if (view instanceof WebView) {
         this.calculator = new ScrollOffsetCalculator.WebViewCalculator((WebView)view);
      } else if (view instanceof ScrollView) {
         this.calculator = new ScrollOffsetCalculator.ScrollViewCalculator((ViewGroup)view);
      } else if (view instanceof AbsListView) {
         this.calculator = new ScrollOffsetCalculator.ListViewCalculator((AbsListView)view);
      } else {
         // Order matters: the recycler check runs before the scroll-view and padded-view checks,
         // so a view matching several classes gets the first match.
         if (recyclerReflection == null) {
            try {
               recyclerReflection = new RecyclerViewReflector(new RecyclerViewReflector.AdapterItemCountReflector());
            } catch (Throwable e) {
            }
         }

         if (recyclerReflection != null) {
            Class recyclerClass = recyclerReflection.recyclerViewClass;
            if (recyclerClass != null && recyclerClass.isAssignableFrom(view.getClass())) {
               this.calculator = new ScrollOffsetCalculator.RecyclerCalculator(view);
               return;
            }
         }

         if (listViewReflection == null) {
            try {
               listViewReflection = new ScrollViewClassHolder();
            } catch (Throwable e) {
            }
         }

         if (listViewReflection != null) {
            Class scrollClass = listViewReflection.scrollViewClass;
            if (scrollClass != null && scrollClass.isAssignableFrom(view.getClass())) {
               this.calculator = new ScrollOffsetCalculator.ScrollViewCalculator((ViewGroup)view);
               return;
            }
         }

         if (paddedViewReflection == null) {
            try {
               paddedViewReflection = new ScrollMethodCache();
            } catch (Throwable e) {
            }
         }

         if (paddedViewReflection != null) {
            Class paddedClass = paddedViewReflection.viewClass;
            if (paddedClass != null && paddedClass.isAssignableFrom(view.getClass())) {
               this.calculator = new ScrollOffsetCalculator.PaddedViewCalculator(view);
               return;
            }
         }

         throw new IllegalArgumentException("Unsupported target View.");
      }
   }

   private static class ListViewCalculator implements OffsetCalculator {
      public final AbsListView listView;

      public ListViewCalculator(AbsListView listView) {
         this.listView = listView;
      }

      @Override
      public int computeOffset(int position, int limit) {
         AbsListView list = this.listView;
         // For an empty list the index is -1, for which ViewGroup.getChildAt returns null, leading
         // to the sentinel below.
         View lastChild = list.getChildAt(list.getChildCount() - 1);
         Adapter adapter = this.listView.getAdapter();
         if (lastChild != null && adapter != null) {
            // A limit at or above the sentinel means the result comes from the last visible child
            // instead of from limit.
            if (214748364 <= limit) {
               // E.g. list height 1000, last child top 900 and height 300: 100 px show, so 200
               // remain.
               int hiddenHeight = this.listView.getHeight() - lastChild.getTop();
               int remaining = lastChild.getHeight() - hiddenHeight;
               AbsListView target = this.listView;
               int childPosition = target.getPositionForView(lastChild);
               // If the last visible child isn't the adapter's final item, more rows lie beyond it
               // with unknown height, so the sentinel is returned.
               if (childPosition < adapter.getCount() - 1) {
                  return 214748364;
               } else {
                  return remaining;
               }
            } else {
               // E.g. limit 5000, position 1200 and list height 1000 give 2800.
               int offset = limit - position - this.listView.getHeight();
               return offset;
            }
         } else {
            return 214748364;
         }
      }
   }

   private static class PaddedViewCalculator implements OffsetCalculator {
      public final View view;

      public PaddedViewCalculator(View view) {
         this.view = view;
      }

      @Override
      public int computeOffset(int position, int limit) {
         try {
            // Reflective calls on the shared helper; any failure, including a result that isn't an
            // Integer, returns the sentinel.
            int extent = (Integer)paddedViewReflection.computeExtentMethod.invoke(this.view);
            int offset = (Integer)paddedViewReflection.computeOffsetMethod.invoke(this.view);
            int range = (Integer)paddedViewReflection.computeRangeMethod.invoke(this.view);
            // E.g. range 3000 capped to limit 2500, minus offset 400 and extent 800, gives 1300.
            range = Math.min(limit, range);
            range -= offset + extent;
            return range;
         } catch (Throwable e) {
            return 214748364;
         }
      }
   }

   private static class RecyclerCalculator implements OffsetCalculator {
      public final View view;

      public RecyclerCalculator(View view) {
         this.view = view;
      }

      @Override
      public int computeOffset(int position, int limit) {
         try {
            RecyclerViewReflector reflector = recyclerReflection;
            // Same steps as the list calculator but through reflection, so any thrown error,
            // including a missing method, yields the sentinel.
            int childCount = (Integer)reflector.getChildCountMethod.invoke(this.view);
            View lastChild = (View)reflector.getChildAtMethod.invoke(this.view, childCount - 1);
            Object adapter = reflector.getAdapterMethod.invoke(this.view);

            if (lastChild != null && adapter != null) {
               if (214748364 <= limit) {
                  int height = (Integer)reflector.getHeightMethod.invoke(this.view);
                  int remaining = lastChild.getHeight() - (height - lastChild.getTop());
                  int childPosition = (Integer)reflector.getChildPositionMethod.invoke(this.view, lastChild);
                  // The item count comes from the adapter object through the nested item-count
                  // reflector.
                  int itemCount = (Integer)reflector.itemCountReflector.getItemCountMethod.invoke(adapter);
                  if (childPosition < itemCount - 1) {
                     return 214748364;
                  } else {
                     return remaining;
                  }
               } else {
                  int height = (Integer)reflector.getHeightMethod.invoke(this.view);
                  // Same arithmetic as the list case: limit minus position minus view height.
                  limit -= position + height;
                  return limit;
               }
            } else {
               return 214748364;
            }
         } catch (Throwable e) {
            return 214748364;
         }
      }
   }

   private static class ScrollViewCalculator implements OffsetCalculator {
      public final ViewGroup viewGroup;

      public ScrollViewCalculator(ViewGroup viewGroup) {
         this.viewGroup = viewGroup;
      }

      @Override
      public int computeOffset(int position, int limit) {
         // Only a single-child layout is measured; zero or several children give the sentinel.
         if (this.viewGroup.getChildCount() != 1) {
            return 214748364;
         } else {
            View child = this.viewGroup.getChildAt(0);
            int contentHeight = Math.min(limit, child.getHeight());
            // E.g. child 4000 tall, limit 3000, position 500 and view height 1000 give 1500.
            return contentHeight - position - this.viewGroup.getHeight();
         }
      }
   }

   // 214748364 is returned when the offset cannot be computed
   public interface OffsetCalculator {
      int computeOffset(int position, int limit);
   }

   private static class WebViewCalculator implements OffsetCalculator {
      public final WebView webView;

      public WebViewCalculator(WebView webView) {
         this.webView = webView;
      }

      @Override
      public int computeOffset(int position, int limit) {
         // Content height from getContentHeight is multiplied by IconResources.getScale and
         // truncated before being capped by limit.
         int contentHeight = (int)(this.webView.getContentHeight() * IconResources.getScale(this.webView));
         limit = Math.min(limit, contentHeight);
         return limit - position - this.webView.getHeight();
      }
   }
}
