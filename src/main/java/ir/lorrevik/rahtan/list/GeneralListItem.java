package ir.lorrevik.rahtan.list;

import org.json.JSONObject;

public class GeneralListItem //chizi ke hengam search rooye listview neshoon dade mishe
{
    public JSONObject jsonObject;

    public GeneralListItem(JSONObject jsonObject)
    {
        this.jsonObject = jsonObject;
    }

    public String getName() {
        return "";
    }
}
