/*
 * Flattens a two-level list of sections into the single position range a RecyclerView expects.
 * That range is an optional band of global headers, then, for every section with at least one
 * item, a header row followed by its item rows; empty sections are left out entirely. reloadSizes
 * reads the section sizes once into a cache, and getItemCount, getItemViewType and the index
 * lookups all walk that cache. Subclass data changes therefore appear only after reload or
 * reloadSizes. View types carry a high-bit header flag over the subclass's own type, and holders
 * record the position, section and row they were last bound to.
 */
package com.dordanor.Utilities;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * ItemHolder and HeaderHolder are the subclass's holder types. onBindViewHolder casts to one of
 * them by the header flag, so each create method must return a holder of the matching type.
 */
abstract public class SectionedRecyclerViewAdapter<ItemHolder extends SectionedRecyclerViewAdapter.ViewHolder, HeaderHolder extends SectionedRecyclerViewAdapter.ViewHolder> extends RecyclerView.Adapter<SectionedRecyclerViewAdapter.ViewHolder>
{
    abstract public int getSectionCount();
    abstract public int getItemCountForSection(int section);
    abstract public ItemHolder onCreateItemViewHolder(ViewGroup parent, int viewType);
    abstract public void onBindItemViewHolder(ItemHolder holder, int section, int index);
    abstract public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);
    abstract public void onBindHeaderViewHolder(HeaderHolder holder, int section);
    abstract public String keyForPosition(int section, int index);
    /**
     * These defaults give every row and header the same subclass type. With the flag added, a
     * default header is 0xFFFFFFFF and a default row is 0x7FFFFFFF, and onCreateViewHolder passes
     * 0x7FFFFFFF back to either create method.
     */
    public int typeForItemView(int section, int row) {return Integer.MAX_VALUE;}
    public int typeForHeaderView(int section) {return Integer.MAX_VALUE;}
    protected int getGlobalHeaderCount() {return 0;}

    /**
     * Maps section index to item count and is rebuilt only by reloadSizes. The walking loops read
     * keys 0, 1, 2 and so on in order, so the keys must run contiguously from 0.
     */
    private final HashMap<Integer, Integer> mSectionSizes = new HashMap<>();
    private final LongIdGenerator mIdGenerator = new LongIdGenerator();
    /**
     * The top bit separates headers from rows, so subclass types must fit in the lower 31 bits. A
     * type with the top bit set would be read as a header and then have that bit stripped.
     */
    private static final int TYPE_MASK = 0x80000000;
    protected static final int TYPE_HEADER = 0x80000000;
    private static final int TYPE_ROW = 0;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder res;
        int realType = viewType & ~TYPE_MASK;
        if((viewType & TYPE_MASK) == TYPE_HEADER)
            res = onCreateHeaderViewHolder(parent, realType);
        else
            res = onCreateItemViewHolder(parent, realType);

        return res;
    }

    public boolean isHeaderInPosition(int position) {
        return (getItemViewType(position) & TYPE_MASK) == TYPE_HEADER;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        int type = getItemViewType(position);
        int section = sectionIndexForPosition(position);
        holder.mPosition = position;
        holder.mSection = section;
        // A header keeps whatever mRow the holder had before: -1 after a recycle, otherwise the
        // last row it was bound to.
        if((type & TYPE_MASK) == TYPE_HEADER)
            onBindHeaderViewHolder((HeaderHolder)holder, section);
        else {
            // rowIndexForPosition expects a position that already excludes global headers, whereas
            // sectionIndexForPosition subtracts them itself.
            int row = rowIndexForPosition(position - getGlobalHeaderCount());
            holder.mRow = row;
            onBindItemViewHolder((ItemHolder)holder, section, row);
        }
    }

    @Override
    public final int getItemCount() {
        // Sizes {0:2, 1:0, 2:3} give (2+1) + 0 + (3+1) = 7, plus any global headers; an empty
        // section adds neither rows nor a header.
        int count = 0;
        int sectionCount = mSectionSizes.size();
        for(Integer i=0; i<sectionCount; i++) {
            int sectionItemCount = mSectionSizes.get(i);
            if(sectionItemCount>0) {
                count += sectionItemCount + 1; // 1 for header
            }
        }

        return count + getGlobalHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {
        position -= getGlobalHeaderCount();

        // The loop has no upper bound. A valid position always ends inside some section, but a
        // position at or past getItemCount reaches a section key that is absent, and unboxing the
        // null count throws NullPointerException.
        for(Integer i=0; ; i++) {
            int sectionItemCount = mSectionSizes.get(i);
            if(sectionItemCount<=0)
                continue;

            if(position==0) {
                return TYPE_HEADER | typeForHeaderView(i);
            }

            else if(position<=sectionItemCount) {
                int row = position-1;
                return TYPE_ROW | typeForItemView(i, row);
            }
            else {
                // With sizes {0:2, 1:0, 2:3}, position 4 passes section 0 (4 > 2, so 4 - 3 = 1),
                // skips empty section 1, and lands on section 2 at row 0.
                position -= sectionItemCount + 1;
            }
        }
    }

    /**
     * Performs the same walk without subtracting global headers, returning -1 for a header
     * position and the zero-based row otherwise.
     */
    public int rowIndexForPosition(int position) {
        for(Integer i=0;; i++) {
            int sectionItemCount = mSectionSizes.get(i);
            if(sectionItemCount<=0)
                continue;

            if(position==0) {
                return -1;
            }


            else if(position<=sectionItemCount) {
                return position-1;
            }
            else {
                position -= sectionItemCount + 1;
            }
        }
    }

    /**
     * A header position reaches this check as 0, which passes, so a header reports the section it
     * opens; with sizes {0:2, 1:0, 2:3}, position 3 returns 2.
     */
    public int sectionIndexForPosition(int position) {
        position -= getGlobalHeaderCount();

        for(Integer i=0;; i++) {
            int sectionItemCount = mSectionSizes.get(i);
            if(sectionItemCount<=0)
                continue;

            if(position<=sectionItemCount) {
                return i;
            }
            else {
                position -= sectionItemCount + 1;
            }
        }
    }

    /**
     * Headers pass row -1 to keyForPosition, so the subclass must give header keys of their own.
     * mIdGenerator turns the string key into the long id.
     */
    @Override
    public final long getItemId(int position) {
        int section = sectionIndexForPosition(position);
        int row = rowIndexForPosition(position - getGlobalHeaderCount());
        String key = keyForPosition(section, row);
        return mIdGenerator.getId(key);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the holder's bookkeeping sets mPosition to -1, which
        // notifyItemChanged(ViewHolder) treats as a holder that is no longer shown.
        holder.recycle();
    }

    public void notifyItemChanged(ViewHolder holder) {
        // mPosition is negative only after recycle; a holder that was never bound still holds 0
        // and would refresh position 0.
        if(holder.mPosition>=0)
            notifyItemChanged(holder.mPosition);
    }

    /**
     * Must run before the adapter first reports its size, because getItemCount reads only this
     * cache. Sections are queried in index order from 0 to getSectionCount()-1.
     */
    public void reloadSizes() {
        int count = getSectionCount();
        mSectionSizes.clear();
        for(int i=0; i<count; i++) {
            mSectionSizes.put(i, getItemCountForSection(i));
        }
    }

    public void reload() {
        reloadSizes();
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * A per-holder scratch map for subclass use, emptied on recycle. Putting null removes the
         * key, so get then returns null.
         */
        private final Map mData = new HashMap();
        private int mPosition;
        private int mSection;
        private int mRow;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Casts itemView, unchecked, to whatever type the caller assigns it to; a wrong type fails
         * with ClassCastException at the call site.
         */
        @SuppressWarnings("unchecked")
        public <T> T getView() {
            return (T)itemView;
        }

        public void recycle() {
            mData.clear();
            mPosition = -1;
            mSection = -1;
            mRow = -1;
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T)mData.get(key);
        }

        public <T> void put(String key, T object) {
            if(object == null)
                mData.remove(key);
            else
                mData.put(key, object);
        }

        public int getSection() {
            return mSection;
        }

        public int getRow() {
            return mRow;
        }
    }
}
