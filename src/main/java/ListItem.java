/**
 * One entry of a list or menu: its code, the title shown for it and its data (an image name for
 * list rows).
 */
public final class ListItem
{
  public String code;
  public String title;
  public String data;

  /**
   * Keeps the three strings as given; none is checked for null.
   */
  public ListItem(String code, String title, String data)
  {
    this.code = code;
    this.title = title;
    this.data = data;
  }
}
