package veldator.template;

/**
 * Plain data holder: the arrays stay null and count stays zero until callers assign them.
 */
public final class PageData {

	/**
	 * Điều khiển các thành phần ảnh trong khu vực menu, và hướng điều khiển các
	 * thành phần ảnh theo tác động của người dùng
	 */
	public AnimationPlayer2[] cells;
	/**
	 * Biểu diễn 1 item trong khu vực menu (khác với {@code PageData.cells}, nếu như
	 * {@code PageData.cells} đại diện cho các thành phần ảnh tạo nên item đó -- có
	 * thể là văn bản -- thì {@code PageData.items} đại diện trực tiếp cho item đó)
	 */
	public FrameSet[] items;
	public short count;
}
