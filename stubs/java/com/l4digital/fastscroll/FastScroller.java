/*
 * Stand-in for the fast-scroll library's FastScroller (com.l4digital.fastscroll), which no registry
 * here serves: only the interface the app's adapter implements.
 */
package com.l4digital.fastscroll;

public class FastScroller {

    /**
     * Gives the text shown beside the fast-scroll handle for an adapter position.
     */
    public interface SectionIndexer {
        String getSectionText(int position);
    }
}
