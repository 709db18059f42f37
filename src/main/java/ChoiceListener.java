/**
 * Callback for a choice list: one method for the chosen item, one for an index change.
 */
public interface ChoiceListener
{
  void onSelect(int choice);
  void onIndex(int foo);
}
