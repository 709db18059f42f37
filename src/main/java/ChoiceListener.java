/**
 * Callback for a choice list: one method for the chosen item, one for leaving it: action 1 goes
 * back, 2 exits.
 */
public interface ChoiceListener
{
  void onSelect(int choice);
  void onLeave(int action);
}
