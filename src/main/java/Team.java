import java.awt.Color;

public enum Team {

  Home("Red", Color.RED),
  Away("Blue", Color.BLUE);

  String team;
  Color color;

  Team(String team, Color color) {
    this.team = team;
    this.color = color;
  }

  /**
   * Only the exact lowercase "red" and "blue" match; anything else throws GameException.
   */
  public static Team fromColor(String color)
  {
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

  public String getTeam()
  {
    return team;
  }

}
