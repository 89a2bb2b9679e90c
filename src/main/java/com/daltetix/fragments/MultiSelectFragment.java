package com.daltetix.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetix.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Checkbox list of key|value items. Every change is reported to the host activity together with
 * keyTag.
 */
public class MultiSelectFragment extends BaseFragment {


    public interface OnSelectionChangedListener {
        void onSelectionChanged(String keyTag);
    }

    class MultiSelectAdapter extends ArrayAdapter<MultiSelectObject> {
        /**
         * Value for the resource id for the view use by the Array Adapter to present each item in the adapter
         */
        private int viewResourceId = 0;

        /**
         * Initializes a new instance of MultiSelectAdapter
         *
         * @param context        the context of the application
         * @param viewResourceId the xml resource id of the view used by the adapter
         * @param objectList     the list of multi-select objects
         */
        public MultiSelectAdapter(Context context, int viewResourceId, ArrayList<MultiSelectObject> objectList) {
            super(context, viewResourceId, objectList);
            this.viewResourceId = viewResourceId;
        }

        /**
         * Gets the view for each item in the adapter
         * Called when the System needs a view for the ListView item.
         * If convertView is not null, then it should just update and return convertView, but if convertView is null, then a new view needs to be created.
         * If it has been initialized then it should just update and return
         *
         * @param position    the position of the list item
         * @param convertView the view for the list item.  May be null
         * @param parent      the parent of the view
         * @return the view for the list item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(viewResourceId, parent, false);

                holder = new ViewHolder();
                holder.listItem = (ViewGroup) convertView.findViewById(R.id.listItem);
                holder.listItemText = (TextView) convertView.findViewById(R.id.listItemText);
                holder.listItemCheckbox = (CheckBox) convertView.findViewById(R.id.listItemCheckbox);
                convertView.setTag(holder);

                // A click on the row is forwarded to the checkbox, so the checkbox listener is the
                // only place where the selection changes.
                holder.listItem.setOnClickListener(v -> holder.listItemCheckbox.performClick());

                // Set once per inflated row. The item is read from the checkbox tag, so a recycled
                // row acts on the item it is currently bound to.
                holder.listItemCheckbox.setOnClickListener(v -> {
                    CheckBox cb = (CheckBox) v;
                    MultiSelectObject obj = (MultiSelectObject) cb.getTag();
                    obj.setSelected(cb.isChecked());
                    mCallback.onSelectionChanged(keyTag);
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MultiSelectObject obj = getItem(position);
            if (obj != null) {
                holder.listItemText.setText(obj.getValue());
                // setChecked does not fire the OnClickListener, so binding a row never reports a
                // selection change.
                holder.listItemCheckbox.setChecked(obj.isSelected());
                holder.listItemCheckbox.setTag(obj);
            }

            return convertView;
        }


        class ViewHolder {
            public ViewGroup listItem;
            public TextView listItemText;
            public CheckBox listItemCheckbox;
        }
    }

    private class MultiSelectObject {
        private String key;
        private String value;
        private boolean selected = false;

        public MultiSelectObject(String key, String value, boolean selected) {
            this.key = key;
            this.value = value;
            this.selected = selected;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }


    /**
     * Reference to the Multi Select Adapter
     */
    private MultiSelectAdapter dataAdapter = null;

    /**
     * The key tag associated with this multi select list
     */
    private String keyTag = null;

    /**
     * Title of the Fragment
     */
    private String title = null;

    /**
     * Arraylist containing the key-value pair objects for the list
     */
    private ArrayList<MultiSelectObject> objList = new ArrayList<>();

    /**
     * Kept so that a selection made before setData is still applied when setData builds the items.
     */
    private ArrayList<String> initialSelectedKeys = new ArrayList<>();

    /**
     * Data callback for OnSelectionChangedListener
     */
    private OnSelectionChangedListener mCallback;


    /**
     * Returns a new instance of MultiSelectFragment.
     *
     * @param keyTag               key tag identifying the multi select menu
     * @param title                title of the menu
     * @param keyValueStringArray: array of strings following the key|value format
     * @return new instance of MultiSelectFragment
     */
    public static MultiSelectFragment newInstance(String keyTag, String title, String[] keyValueStringArray) {
        // These fields are set directly, and kept in the arguments too, so a fragment that the
        // system recreates through the empty constructor gets them back in onCreate.
        MultiSelectFragment frag = new MultiSelectFragment();
        frag.setKeyTag(keyTag);
        frag.setTitle(title);
        frag.setData(keyValueStringArray);
        Bundle args = new Bundle();
        args.putString("key_tag", keyTag);
        args.putString("title", title);
        args.putStringArray("items", keyValueStringArray);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            setKeyTag(getArguments().getString("key_tag"));
            setTitle(getArguments().getString("title"));
            setData(getArguments().getStringArray("items"));
        }

        // The adapter is backed by objList itself, and setData clears and refills that same list.
        dataAdapter = new MultiSelectAdapter(getActivity(), R.layout.multiselect_list_item, objList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mulitselect_fragment, container, false);

        ImageView doneButton = (ImageView) view.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(v -> getActivity().onBackPressed());

        TextView fragmentTitle = (TextView) view.findViewById(R.id.fragmentTitle);
        fragmentTitle.setText(title);

        ListView fragmentList = (ListView) view.findViewById(R.id.fragmentList);
        fragmentList.setAdapter(dataAdapter);

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnSelectionChangedListener; any other host fails
            // here with a descriptive message.
            mCallback = (OnSelectionChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectionChangedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the key tag of the Multi Select menu
     *
     * @param keyTag the string identify the multi select menu
     */
    public void setKeyTag(String keyTag) {
        this.keyTag = keyTag;
    }

    /**
     * Sets the title of the fragment
     *
     * @param title Sting to be set as the title of the fragment
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the key-value paired objects for the multi select menu
     *
     * @param keyValueStringArray: array of strings following the key|value format
     */
    public void setData(String[] keyValueStringArray) {
        objList.clear();
        for (int i = 0; i < keyValueStringArray.length; i++) {
            // A limit of 2 splits at the first bar only: "a|b|c" gives key "a" and value "b|c",
            // and "a|" gives key "a" and an empty value. An entry with no bar is skipped.
            String[] kvpair = keyValueStringArray[i].split("\\|", 2);
            if (kvpair.length > 1) {
                MultiSelectObject obj = new MultiSelectObject(kvpair[0], kvpair[1], initialSelectedKeys.contains(kvpair[0]));
                objList.add(obj);
            }
        }
        // a list already shown follows the new items
        if (dataAdapter != null) {
            dataAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Sets the selected items by their keys
     *
     * @param keyValueSelectedStringArray: keys of the items to mark as selected
     */
    public void setSelected(String[] keyValueSelectedStringArray) {
        initialSelectedKeys.clear();
        Collections.addAll(initialSelectedKeys, keyValueSelectedStringArray);

        if (objList.size() > 0) {
            for (MultiSelectObject obj : objList) {
                obj.setSelected(initialSelectedKeys.contains(obj.getKey()));
            }
        }
        if (dataAdapter != null) {
            dataAdapter.notifyDataSetChanged();
        }
        // Fires even when nothing changed, and only once the fragment has been attached.
        if (mCallback != null) {
            mCallback.onSelectionChanged(keyTag);
        }
    }

    /**
     * Return a comma delimited string containing selected keys
     *
     * @return a comma delimited string containing selected keys
     */
    public String getSelectedKeys() {
        ArrayList<String> selectedKeys = new ArrayList<>();
        for (MultiSelectObject obj : objList) {
            if (obj.isSelected()) {
                selectedKeys.add(obj.getKey());
            }
        }

        // Keys keep the list order and are joined with "," without spaces. An empty selection
        // returns "".
        return TextUtils.join(",", selectedKeys);
    }


    /**
     * Return a comma delimited string containing selected values
     *
     * @return a comma delimited string containing selected values, or noResultText if nothing is selected
     */
    public String getSelectedValues(String noResultText) {
        ArrayList<String> selectedValues = new ArrayList<>();
        for (MultiSelectObject obj : objList) {
            if (obj.isSelected()) {
                selectedValues.add(obj.getValue());
            }
        }

        String returnValue = TextUtils.join(", ", selectedValues);
        // This also applies when every selected value is an empty string: a lone selected "" joins
        // to "" and returns noResultText.
        if (returnValue.isEmpty()) {
            returnValue = noResultText;
        }

        return returnValue;
    }
}
