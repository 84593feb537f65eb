/*
 * Maps the two sides of a game to a display name and an AWT color, and parses color strings into a
 * side.
 */
import java.awt.Color;

public enum Team {

  Home("Red", Color.RED),
  Away("Blue", Color.BLUE);

  String colorName;
  Color color;

  Team(String colorName, Color color) {
    this.colorName = colorName;
    this.color = color;
  }

  public static Team fromColor(String color)
  {
    // Matching is exact and case-sensitive, so "Red" throws a GameException.
    if(color.equals("red"))
    {
      return Home;
    }
    if(color.equals("blue"))
    {
      return Away;
    }
    throw new GameException("Unknown color: " + color);
  }

  public Color getColor()
  {
    return color;
  }

  public String getColorName()
  {
    return colorName;
  }

}
