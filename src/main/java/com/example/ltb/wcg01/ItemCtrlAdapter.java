/*
 * Backs a list view with rows of control items, each holding an integer code, a direction and a
 * text value, and turns taps on a row's two buttons into callbacks carrying that row's code.
 * Callers add items by code, update their text by position or by code, and read values or
 * directions back by code; each row shows a title the application supplies for its code. Every
 * change method takes a refresh flag, so a batch of updates can pass false and let only the last
 * one redraw the list.
 */
package com.example.ltb.wcg01;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemCtrlAdapter extends BaseAdapter {

    private ArrayList<CtrlItem> m_items = null;
    private ICtrlItemCallBack mItemCallBack = null;

    private LayoutInflater mInflater = null;
    private WcgApp theApp = null;

    /**
     * Casts the application context to WcgApp, so the adapter works only in an app whose
     * Application class is WcgApp; the list starts empty.
     */
    ItemCtrlAdapter(Context context, ICtrlItemCallBack iCallBack) {
        theApp = (WcgApp) context.getApplicationContext();
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_items = new ArrayList<CtrlItem>();
        mItemCallBack = iCallBack;
    }

    @Override
    public int getCount() {
        return m_items.size();
    }

    @Override
    public Object getItem(int position) {
        return m_items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CtrlItemHolder myholder;
        // A recycled row already has its holder and listeners from when it was first inflated, so
        // only its text and position are refreshed below.
        if (convertView == null) {
            myholder = new CtrlItemHolder();
            convertView = mInflater.inflate(R.layout.list_item_ctrl, null);
            myholder.m_itemTitle = convertView.findViewById(R.id.item_title);
            myholder.m_itemValue = convertView.findViewById(R.id.item_value);
            myholder.m_btValue = convertView.findViewById(R.id.item_bt_value);
            myholder.m_btSet = convertView.findViewById(R.id.item_bt_set);
            // The listeners read holder.position when clicked rather than capturing it now, so a
            // recycled row reports the item it currently shows; getItemCode turns a position that
            // is out of range into -1.
            final CtrlItemHolder holder = myholder;
            myholder.m_btValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemCallBack.onValueClick(getItemCode(holder.position));
                }
            });
            myholder.m_btSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemCallBack.onButtonClick(getItemCode(holder.position));
                }
            });
            convertView.setTag(myholder);
        } else {
            myholder = (CtrlItemHolder) convertView.getTag();
        }

        // An out-of-range position leaves the row's old text and stored position unchanged.
        if (position >= 0  && position < m_items.size()) {
            CtrlItem item = m_items.get(position);
            myholder.m_itemTitle.setText(theApp.getCodeName(item.m_nCode));
            myholder.m_itemValue.setText(item.m_szValue);
            myholder.position = position;
        }

        return convertView;
    }

    public class CtrlItemHolder {
        TextView m_itemTitle = null;
        TextView m_itemValue = null;
        LinearLayout m_btValue = null;
        LinearLayout m_btSet = null;
        int position = 0;
    }

    public class CtrlItem {
        int m_nCode = 0;
        int m_nDir = 0;
        String m_szValue = "";
    }

    /**
     * Linear scan that stops at the first match, so with duplicate codes only the earliest added
     * item is found; returns null when none matches.
     */
    public CtrlItem findItem(int nCode) {
        int nFind = -1;
        for (int i=0; nFind<0 && i<m_items.size(); i++) {
            if (m_items.get(i).m_nCode == nCode) {
                nFind = i;
            }
        }
        return nFind < 0 ? null : m_items.get(nFind);
    }

    public int getItemCode(int position) {
        return position >= 0  && position < m_items.size() ? m_items.get(position).m_nCode : -1;
    }

    /**
     * An unknown code yields an empty string, the same as an item whose value was never set.
     */
    public String getItemValueByCode(int nCode) {
        CtrlItem item = findItem(nCode);
        return item == null ? "" : item.m_szValue;
    }

    /**
     * An unknown code reads as direction 0, the same as an item whose direction was never set;
     * nothing in this class assigns m_nDir.
     */
    public int getItemDirByCode(int nCode) {
        CtrlItem item = findItem(nCode);
        return item == null ? 0 : item.m_nDir;
    }

    /**
     * Appends at the end without looking for an existing code, so adding the same code twice makes
     * two rows and only the first is reachable by code; the new item's value starts empty.
     */
    public void addItem(int nCode, boolean bRefresh) {
        CtrlItem cItem = new CtrlItem();
        cItem.m_nCode = nCode;
        m_items.add(m_items.size(), cItem);
        if (bRefresh) {
            notifyDataSetChanged();
        }
    }

    /**
     * A position outside 0..count-1 throws IndexOutOfBoundsException from get rather than being
     * ignored; the null check only covers a null element stored in the list.
     */
    public void setItemByPosition(int nPosition, String szValue, boolean bRefresh) {
        CtrlItem item = m_items.get(nPosition);
        if (item != null) {
            item.m_szValue = szValue;
            if (bRefresh) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * An unknown code is ignored, and then no redraw is asked for even if bRefresh is true.
     */
    public void setItemByCode(int nCode, String szValue, boolean bRefresh) {
        CtrlItem item = findItem(nCode);
        if (item != null) {
            item.m_szValue = szValue;
            if (bRefresh) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Both methods receive the code of the clicked row, or -1 when its stored position no longer
     * maps to an item.
     */
    public interface ICtrlItemCallBack {
        void onButtonClick(int nCode);
        void onValueClick(int nCode);
    }
}
