/*
 * Each button works out a target page and hands it to the model, which clamps it to the existing
 * pages. The label is refreshed on every change the model fires, including the ones from filtering
 * and sorting.
 */
package lmu.utils.swing;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Buttons to the first, previous, next and last page of a PagedDataTableModel, and the page shown.
 */
@SuppressWarnings("serial")
public class PagingHeader extends JPanel {
	PagedDataTableModel model;
	JLabel info = new JLabel();

	public PagingHeader(PagedDataTableModel model) {
		this.model = model;
		add(button("<<", () -> 0));
		// On the first page this asks for page -1, which setPage clamps back to 0.
		add(button("<", () -> model.getPage() - 1));
		add(info);
		add(button(">", () -> model.getPage() + 1));
		add(button(">>", () -> model.getPageCount() - 1));
		model.addTableModelListener(e -> update());
		update();
	}

	JButton button(String label, java.util.function.IntSupplier page) {
		JButton b = new JButton(label);
		b.addActionListener(e -> model.setPage(page.getAsInt()));
		return b;
	}

	void update() {
		info.setText(String.format("page %d/%d", model.getPage() + 1, model.getPageCount()));
	}
}
