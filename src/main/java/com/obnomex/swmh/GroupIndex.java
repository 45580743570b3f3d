/*
 * Builds an ordered list of groups over a list of ranked items. A catch-all group receives every
 * item, one group per provider receives whatever that provider's filter keeps, and each item also
 * lands in a per-sequence group and a per-sequence-and-priority group, both created on demand. The
 * shared groups list stays in descending Group.compareTo order because each new group is inserted
 * before the first group that ranks after it. All the work happens in the constructor; callers
 * then read getGroups or findGroup.
 */
package com.obnomex.swmh;

import android.text.format.DateUtils;

import com.obnomex.util.sort.IndexPair;
import com.obnomex.util.sort.RankComparator;
import com.obnomex.util.sort.Ranked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class GroupIndex<T extends Ranked> {

    /**
     * Provider groups, also held in groups; kept apart so every item can be handed to each
     * provider in one pass.
     */
    private List<Group> pGroups =  new LinkedList<>();
    private List<Group> groups =  new LinkedList<>();
    /**
     * Ascending item order that Group.add uses for every kind except provider groups.
     */
    private RankComparator sortOrder = new RankComparator(false, true);
    /**
     * Distinct item sequences in descending order, duplicates skipped.
     */
    private List<Integer> keys =  new ArrayList();
    /**
     * Distinct (priority, sequence) pairs in descending IndexPair order; pairs that compare equal
     * are skipped.
     */
    private List<IndexPair> keys2 =  new ArrayList();

    public GroupIndex(List<T> items, GroupProvider... providers) {
        // The catch-all group (kind 3) must go in first, because the item loop addresses it as
        // groups.get(0).
        final Group item = new Group();
        groups.add(item);

        // Provider groups keep both key fields at Integer.MAX_VALUE, so later insertions, which go
        // before groups with smaller keys, never move ahead of them.
        for(GroupProvider provider : providers) {
            final Group item1 = new Group(provider);
            pGroups.add(item1);
            groups.add(item1);
        }


        for (int i = 0; i < items.size(); i++) {
            T tmp = items.get(i);
            groups.get(0).add(tmp);

            // Every provider group sees every item; the provider's filter decides whether it is
            // kept.
            if(pGroups.size() > 0) {
                for(Group group : pGroups) {
                    group.add(tmp);
                }
            }
            final int key = tmp.getSequence();
            Group j2 = null;
            final int tmpKey = key;
            // j2 is reset at the end of each non-matching pass, so it is null after the loop when
            // no kind-1 group has this sequence.
            for (int g = 0; g < this.groups.size(); ++g) {
                j2 = this.groups.get(g);
                if (j2.kind == 1 && j2.getPrimaryKey() == tmpKey) {
                    break;
                }
                j2 = null;
            }
            if (j2 == null) {
                final Group tmp2 = new Group(tmpKey);
                // Insert before the first group with a smaller primary key. Example: kind-1 groups
                // 7 and 3, and sequence 5, puts the new group between 7's groups and 3; the front
                // groups never qualify because their primary key is Integer.MAX_VALUE.
                for (int a = 0; a < this.groups.size(); ++a) {
                    if (this.groups.get(a).compareTo(tmp2) > 0) {
                        this.groups.add(a, tmp2);
                        break;
                    }
                }
                j2 = tmp2;
                // Nothing ranked after the new group, so it was not inserted above and is appended
                // instead; indexOf relies on Group.equals.
                if (this.groups.indexOf(tmp2) == -1) {
                    this.groups.add(tmp2);
                }
            }
            j2.add(tmp);
            // The kind-1 group's secondary key is Integer.MAX_VALUE, so it precedes every kind-2
            // group with the same sequence.
            this.findOrCreateGroup(tmp.getSequence(), tmp.getPriority(), true).add(tmp);
            final int tmpTime = tmp.getSequence();
            boolean added = false;
            // Insert before the first smaller key, or stop on an equal one. Example: keys 7, 5
            // with sequence 6 gives 7, 6, 5; sequence 5 changes nothing; sequence 2 reaches the
            // end and is appended.
            for (int k = 0; k < this.keys.size(); ++k) {
                if (this.keys.get(k) < tmpTime) {
                    this.keys.add(k, tmpTime);
                    added = true;
                    break;
                }
                if (this.keys.get(k) == tmpTime) {
                    added = true;
                    break;
                }
            }
            if (!added) {
                this.keys.add(tmpTime);
            }
            final IndexPair pair = new IndexPair(tmp.getPriority(), tmp.getSequence());
            added = false;
            for (int k = 0; k < this.keys2.size(); ++k) {
                final int tmpOrder = this.keys2.get(k).compareTo(pair);
                if (tmpOrder < 0) {
                    this.keys2.add(k, pair);
                    added = true;
                    break;
                }
                if (tmpOrder == 0) {
                    added = true;
                    break;
                }
            }
            if (!added) {
                this.keys2.add(pair);
            }
        }

    }

    /**
     * Linear search that also checks provider groups, whose getters return the provider's sort
     * order and sort key. With create set, a missing kind-2 group is inserted at its compareTo
     * position or appended, then returned; otherwise null is returned.
     */
    protected Group findOrCreateGroup(final int primaryKey,final int secondaryKey, final boolean create) {
        for (int j = 0; j < this.groups.size(); ++j) {
            final Group tmp = this.groups.get(j);
            if (tmp.kind == 2 || tmp.kind == 4) {
                if (tmp.getPrimaryKey() == primaryKey) {
                    if (tmp.getSecondaryKey() == secondaryKey) {
                        return tmp;
                    }
                }
            }
        }
        if (create) {
            final Group tmp2 = new Group(primaryKey,secondaryKey);
            for (int k = 0; k < this.groups.size(); ++k) {
                if (this.groups.get(k).compareTo(tmp2) > 0) {
                    this.groups.add(k, tmp2);
                    return tmp2;
                }
            }
            this.groups.add(tmp2);
            return tmp2;
        }
        return null;
    }

    /**
     * Never creates; returns null when no group matches.
     */
    public Group findGroup(final int primaryKey,final int secondaryKey) {
        return this.findOrCreateGroup(primaryKey, secondaryKey, false);
    }

    public List<Group> getGroups()
    {
        // Returns the live internal list, so caller changes alter this index.
        return groups;
    }

    /**
     * filter receives each item along with the group's own item list; the group re-sorts that list
     * after every call.
     */
    public interface GroupProvider<T extends Ranked> {
        void filter(Ranked item, List filtered);

        String getLabel();

        int getSortKey();

        int getSortOrder();
    }

    /**
     * kind sets the behaviour: 1 is keyed by sequence, 2 by sequence and priority, 3 is the
     * catch-all and 4 is provider-backed. Key fields a kind does not use stay at
     * Integer.MAX_VALUE.
     */
    public class Group implements Comparable<Group>
    {
        protected List<T> items;
        protected int kind;
        protected int primaryKey;
        protected int secondaryKey;
        protected final Comparator<T> itemComparator;
        protected GroupProvider provider;



        /**
         * Compares raw kind and key fields only, so any two provider groups are equal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof GroupIndex.Group) {
                final Group g = (Group)obj;
                return this.kind == g.kind && this.primaryKey == g.primaryKey && this.secondaryKey == g.secondaryKey;
            }
            return false;
        }

        public Group() {
            this.items = new LinkedList<T>();
            this.primaryKey = Integer.MAX_VALUE;
            this.secondaryKey = Integer.MAX_VALUE;
            // Newer getTime first; provider groups use this order when they re-sort.
            this.itemComparator = (Comparator<T>)new Comparator<T>() {
                @Override
                public int compare(final T o1, final T o2) {
                    if (o1.getTime() > o2.getTime()) {
                        return -1;
                    }
                    if (o1.getTime() < o2.getTime()) {
                        return 1;
                    }
                    // Time ties fall back to ascending index: index 2 before 4; equal indexes give
                    // 0.
                    return (o1.getIndex() >= o2.getIndex()) ? ((o1.getIndex() == o2.getIndex()) ? 0 : 1) : -1;
                }
            };
            this.kind = 3;
        }

        public Group(final int primaryKey) {
            this.items = new LinkedList<T>();
            this.primaryKey = Integer.MAX_VALUE;
            this.secondaryKey = Integer.MAX_VALUE;
            this.itemComparator = (Comparator<T>)new Comparator<T>() {
                @Override
                public int compare(final T o1, final T o2) {
                    if (o1.getTime() > o2.getTime()) {
                        return -1;
                    }
                    if (o1.getTime() < o2.getTime()) {
                        return 1;
                    }
                    return (o1.getIndex() >= o2.getIndex()) ? ((o1.getIndex() == o2.getIndex()) ? 0 : 1) : -1;
                }
            };
            this.kind = 1;
            this.primaryKey = primaryKey;
        }

        public Group(final int primaryKey, final int secondaryKey) {
            this.items = new LinkedList<T>();
            this.primaryKey = Integer.MAX_VALUE;
            this.secondaryKey = Integer.MAX_VALUE;
            this.itemComparator = (Comparator<T>)new Comparator<T>() {
                @Override
                public int compare(final T o1, final T o2) {
                    if (o1.getTime() > o2.getTime()) {
                        return -1;
                    }
                    if (o1.getTime() < o2.getTime()) {
                        return 1;
                    }
                    return (o1.getIndex() >= o2.getIndex()) ? ((o1.getIndex() == o2.getIndex()) ? 0 : 1) : -1;
                }
            };
            this.kind = 2;
            this.primaryKey = primaryKey;
            this.secondaryKey = secondaryKey;
        }

        public Group(final GroupProvider provider) {
            this.items = new LinkedList<T>();
            this.primaryKey = Integer.MAX_VALUE;
            this.secondaryKey = Integer.MAX_VALUE;
            this.itemComparator = (Comparator<T>)new Comparator<T>() {
                @Override
                public int compare(final T o1, final T o2) {
                    if (o1.getTime() > o2.getTime()) {
                        return -1;
                    }
                    if (o1.getTime() < o2.getTime()) {
                        return 1;
                    }
                    return (o1.getIndex() >= o2.getIndex()) ? ((o1.getIndex() == o2.getIndex()) ? 0 : 1) : -1;
                }
            };
            this.provider = provider;
            this.kind = 4;
        }

        /**
         * For provider groups the provider must be a ZeitraumFilter, or the cast throws
         * ClassCastException; the whole list is then re-sorted. Other kinds run an insertion sort
         * with sortOrder, which places the new item after equal ones, so ties keep their arrival
         * order.
         */
        protected void add(final T item) {
            if (this.kind == 4) {
                ((ZeitraumFilter)this.provider).filter(item, this.items);
                Collections.sort(this.items, this.itemComparator);
            }
            else {
                for (int i = 0; i < this.items.size(); ++i) {
                    if (GroupIndex.this.sortOrder.compare(this.items.get(i), item) > 0) {

                        this.items.add(i, item);
                        return;
                    }
                }
                this.items.add(item);

            }
        }

        /**
         * Descending primary key, then descending secondary key, read from the raw fields rather
         * than the getters. Example: (7, MAX) comes before (7, 3), which comes before (5, MAX).
         */
        @Override
        public int compareTo(final Group o) {
            if (this.primaryKey > o.primaryKey) {
                return -1;
            }
            if (this.primaryKey < o.primaryKey) {
                return 1;
            }

            if (this.secondaryKey > o.secondaryKey) {
                return -1;
            }
            if (this.secondaryKey < o.secondaryKey) {
                return 1;
            }
            return 0;
        }

        public String formatTitle(final String label, final boolean showSeq) {
            // kind - 1 maps kind 1 to case 0. Kind 2 passes the secondary key as the month to
            // DateUtils.getMonthString with LENGTH_LONG (10) and appends the sequence when showSeq
            // is set.
            switch (this.kind - 1) {
                case 0:
                    return Integer.toString(this.primaryKey);
                case 1:
                    return DateUtils.getMonthString(this.secondaryKey, 10) + (showSeq ? (" " + Integer.toString(this.primaryKey)) : "");
                case 2:
                default:
                    return label;
                case 3:
                    return ((ZeitraumFilter)this.provider).getLabel();
            }
        }

        /**
         * For provider groups the primary key comes from getSortOrder and the secondary key from
         * getSortKey.
         */
        public int getSecondaryKey() {
            return (this.kind == 4) ? ((ZeitraumFilter)this.provider).getSortKey() : this.secondaryKey;
        }

        public int getPrimaryKey() {
            return (this.kind == 4) ? ((ZeitraumFilter)this.provider).getSortOrder() : this.primaryKey;
        }


    }
}
