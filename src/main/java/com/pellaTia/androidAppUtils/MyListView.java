package com.pellaTia.androidAppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * ListView whose fast scroller can be told to read the adapter's sections again.
 */
public class MyListView extends ListView
{

  public MyListView(Context context)
  {
    super(context);
  }

  public MyListView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public MyListView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * The fast scroller keeps the sections of the first adapter it read, even after setAdapter;
   * it forgets them only when the adapter notifies a change. Call it after setting a new adapter.
   */
  public void invalidateSectionIndexer()
  {
    ListAdapter adapter = getAdapter();
    // With headers or footers the list holds a wrapper; the observer sits on the wrapped adapter
    while (adapter instanceof WrapperListAdapter)
    {
      adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
    }
    if (adapter instanceof BaseAdapter)
    {
      ((BaseAdapter) adapter).notifyDataSetChanged();
    }
  }

}
