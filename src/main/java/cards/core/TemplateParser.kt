/*
 * Builds a Template model from template JSON: a type, a list of containers that each hold widgets
 * and actions, and optional key-value pairs. parse is the only entry point and walks the tree from
 * the top down through the container, widget, style and action parsers. Errors are handled at two
 * levels. A bad action is logged and dropped. Any other missing field or unknown enum name in a
 * container or widget rises to parse, which then returns null for the whole template.
 */
package cards.core

import logging.Logger
import cards.model.Container
import cards.model.Template
import cards.model.Widget
import cards.model.action.Action
import cards.model.action.NavigateAction
import cards.types.ActionType
import cards.types.NavigationType
import cards.types.TemplateType
import cards.types.WidgetType
import cards.style.ButtonStyle
import cards.style.ContainerStyle
import cards.style.ImageStyle
import cards.style.TextStyle
import cards.style.WidgetStyle
import utils.JsonUtils
import org.json.JSONArray
import org.json.JSONObject

class TemplateParser(private val templateJson: JSONObject, private val logger: Logger) {
    private val tag = "CardsCore_2.3.2_TemplateParser"

    fun parse(): Template? {
        return try {
            // The name is uppercased before valueOf, so lowercase input matches the enum
            // constants; an unknown name throws and parse returns null.
            val type = TemplateType.valueOf(templateJson.getString("type").uppercase())

            // containers is required; if the array is missing, parse returns null.
            val containers: List<Container> = parseContainers(templateJson.getJSONArray("containers"))

            val kvPairsJson: JSONObject? = templateJson.optJSONObject("kvPairs")
            // kvPairs is optional; optJSONObject gives null when the key is absent or not an
            // object, and that null is passed on to JsonUtils.toMap.
            JsonUtils.toMap(kvPairsJson).toMap().let {
                Template(type, containers, it)
            }
        } catch (e: Exception) {
            logger.log(1, e) { "$tag parse() : " }

            null
        }
    }

    private fun parseContainers(containersJsonArray: JSONArray): List<Container> {
        val containers = mutableListOf<Container>()
        // Containers keep the array order, and one bad element aborts the whole template.
        for (i in 0 until containersJsonArray.length()) {
            val containerJson = containersJsonArray.getJSONObject(i)
            val container = parseContainer(containerJson)
            containers.add(container)
        }
        return containers
    }

    private fun parseContainer(containerJson: JSONObject): Container {
        val id = containerJson.getLong("id")
        // The container type stays a raw string and is not checked against an enum, unlike the
        // widget and template types.
        val type = containerJson.getString("type")
        val style = parseContainerStyle(containerJson.optJSONObject("style"))
        val widgets = parseWidgets(containerJson.getJSONArray("widgets"))
        // Actions are optional; an absent or non-array value gives an empty list.
        val actions = parseActions(containerJson.optJSONArray("actions"))

        return Container(id, type, style, widgets, actions)
    }

    private fun parseActions(actionsListJsonArray: JSONArray?): List<Action> {
        return actionsListJsonArray?.let { array ->
            val actions = mutableListOf<Action>()
            for (i in 0 until array.length()) {
                val actionJson = array.getJSONObject(i)
                val action = parseAction(actionJson)

                // parseAction returns null on any failure, so a malformed action is skipped and
                // the other actions are kept.
                if (action != null) {
                    actions.add(action)
                }
            }

            actions
        } ?: emptyList()
    }

    private fun parseAction(actionJson: JSONObject): Action? {
        return try {
            val actionName = actionJson.getString("name")
            val actionType = ActionType.valueOf(actionName.uppercase())

            // NAVIGATE is the only branch; it needs value and type strings, and type must name a
            // NavigationType after uppercasing.
            when (actionType) {
                ActionType.NAVIGATE -> {
                    val navValue = actionJson.getString("value")
                    val navigationType = NavigationType.valueOf(actionJson.getString("type").uppercase())

                    val kvPairsJson: JSONObject? = actionJson.optJSONObject("kvPairs")
                    val kvPairs = JsonUtils.toMap(kvPairsJson).toMap()
                    NavigateAction(actionType, navValue, navigationType, kvPairs)
                }
            }
        } catch (e: Exception) {
            logger.log(1, e) { "$tag actionFromJson() : " }
            null
        }
    }

    private fun parseContainerStyle(containerStyleJson: JSONObject?): ContainerStyle? {
        // A missing style object gives null, and a missing bgColor gives an empty string.
        return containerStyleJson?.let { json ->
            val bgColor = json.optString("bgColor", "")
            ContainerStyle(bgColor)
        }
    }

    private fun parseWidgets(widgetsJsonArray: JSONArray): List<Widget> {
        val widgets = mutableListOf<Widget>()
        for (i in 0 until widgetsJsonArray.length()) {
            val widgetJson = widgetsJsonArray.getJSONObject(i)
            widgets.add(parseWidget(widgetJson))
        }
        return widgets
    }

    private fun parseWidget(widgetJson: JSONObject): Widget {
        val widgetType = WidgetType.valueOf(widgetJson.getString("type").uppercase())
        // id, type and content are required; if any is absent, the exception rises to parse.
        val id = widgetJson.getInt("id")
        val content = widgetJson.getString("content")
        val style = parseWidgetStyle(widgetJson.optJSONObject("style"), widgetType)
        val actions = parseActions(widgetJson.optJSONArray("actions"))

        return Widget(id, widgetType, content, style, actions)
    }

    private fun parseWidgetStyle(widgetStyleJson: JSONObject?, widgetType: WidgetType): WidgetStyle? {
        return widgetStyleJson?.let { json ->
            when (widgetType) {
                WidgetType.BUTTON -> {
                    val bgColor = json.optString("bgColor", "")
                    val fontSize = json.optInt("fontSize", -1)
                    ButtonStyle(bgColor, fontSize)
                }
                WidgetType.IMAGE -> {
                    val bgColor = json.optString("bgColor", "")
                    ImageStyle(bgColor)
                }
                WidgetType.TEXT -> {
                    val bgColor = json.optString("bgColor", "")
                    val fontSize = json.optInt("fontSize", -1)
                    TextStyle(bgColor, fontSize)
                }
            }
        }
    }
}
