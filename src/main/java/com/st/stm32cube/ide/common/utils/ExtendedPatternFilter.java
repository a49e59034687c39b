/*
 * Replaces the leaf test of a filtered-tree pattern filter so that, for a tree viewer with
 * columns, an element matches when the text from any column's label provider matches the pattern.
 */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * A pattern filter that matches the text of any column, not only the first.
 */
public class ExtendedPatternFilter extends PatternFilter {

	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		int columns = viewer instanceof TreeViewer ? ((TreeViewer) viewer).getTree().getColumnCount() : 0;
		// Non-tree viewers and trees without columns fall back to the default single-label match.
		if (columns == 0) {
			return super.isLeafMatch(viewer, element);
		}
		for (int i = 0; i < columns; i++) {
			CellLabelProvider provider = ((TreeViewer) viewer).getLabelProvider(i);
			// Columns whose provider is not a ColumnLabelProvider are skipped, since no text can
			// be taken from them.
			if (provider instanceof ColumnLabelProvider && wordMatches(((ColumnLabelProvider) provider).getText(element))) {
				return true;
			}
		}
		return false;
	}
}
