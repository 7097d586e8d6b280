/*
 * Supplies sticky section headers for a contact search list, splitting rows into a quick-results
 * section and a directory section by header id. The header library asks getHeaderId for each
 * position and binds a header through onBindHeaderViewHolder, which picks the label from that id
 * and shows the divider only while a search string is set. The contacts list is held by reference,
 * so headers follow changes the owner makes to it.
 */
package org.belrito.iris.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.b.header.HeaderAdapter;
import com.belrito.android.xsilibrary.contact.Contact;
import com.ikusicloud.SmartParrot.R;

import java.util.List;

import org.belrito.iris.datamodel.PhoneNumbers;

public class SearchHeaderAdapter implements HeaderAdapter {
    private String searchString;
    private List<Contact> contacts;

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        return createHeaderViewHolder(viewGroup);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHeaderViewHolder((SearchHeaderViewHolder) viewHolder,i);
    }


    /**
     * Keeps the caller's list itself, so header ids follow later changes made to it.
     */
    public SearchHeaderAdapter(List<Contact> finalList) {
        contacts = finalList;
    }

    public void setSearchString(String mSearchString) {
        this.searchString = mSearchString;
    }

    public SearchHeaderViewHolder createHeaderViewHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_list_header, parent, false);
        SearchHeaderViewHolder viewHolder = new SearchHeaderViewHolder(view);
        return viewHolder;
    }

    public void bindHeaderViewHolder(SearchHeaderViewHolder headerViewHolder, int position) {
        // Header id 1 gives the quick-results label; 2 and -1 both give the directory label.
        if (getHeaderId(position) == 1) {
            headerViewHolder.headerText.setText(R.string.quick_results);
        } else {
            headerViewHolder.headerText.setText(R.string.directory);
        }

        if (TextUtils.isEmpty(searchString)) {
            headerViewHolder.headerDivider.setVisibility(View.GONE);
        } else {
            headerViewHolder.headerDivider.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public long getHeaderId(int position) {
        // PhoneNumbers and local rows get 1; other rows get 2 unless their id is "-100" or "-300",
        // which keep 1 and stay in the quick-results section. For example, a remote id "77" or
        // "-200" gives 2 and "-300" gives 1, while an empty list or an out-of-range position gives
        // -1.
        long retVal = 1;
        if ( contacts != null &&  contacts.size() != 0 && position < contacts.size()) {
            Contact event = contacts.get(position);
            if (event instanceof PhoneNumbers || event.isLocalType()) {
                retVal = 1;
            } else if (event.getId() == null || !(event.getId().equalsIgnoreCase("-100") || event.getId().equalsIgnoreCase("-300"))) {
                retVal = 2;
            }
        }
        else{
            retVal = -1;
        }

        return retVal;
    }

    public class SearchHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView headerText;
        private View headerDivider;

        public SearchHeaderViewHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.messages_header);
            headerDivider = view.findViewById(R.id.messages_header_id);
        }
    }
}
