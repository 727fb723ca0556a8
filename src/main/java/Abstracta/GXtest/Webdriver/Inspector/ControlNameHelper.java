/*
 * Builds the JavaScript snippets that ask a page-side gx.inspector object for elements, grids or
 * messages, and turns what those scripts return into Java values. parseResults converts the
 * returned list of maps into InspectorResult objects. findBestResult then narrows them to one,
 * using the same ControlNameFilterObject whose JSON form was passed into the script. Every member
 * is static and no state is kept between calls.
 */
package Abstracta.GXtest.Webdriver.Inspector;

import Abstracta.GXtest.Webdriver.Logger;
import Abstracta.GXtest.Webdriver.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ControlNameHelper {
    public static String getTableFinderScript(ControlNameFilterObject filter) {
        return String.format("return gx.inspector.grids(%s);", filter.ToJSon());
    }

    public static String getFinderScript(ControlNameFilterObject filter) {
        return String.format("return gx.inspector.elements(%s);", filter.ToJSon());
    }

    public static String DisplayedMessagesScript = "return gx.inspector.messages();";

    /**
     * Null or empty input gives null, and a single candidate is returned as is. Several candidates
     * are narrowed in stages: drop empty ids, then keep only matching web components, then run a
     * preference loop. If the filtering empties the list, the loop never runs and null is
     * returned.
     */
    public static InspectorResult findBestResult(List<InspectorResult> candidates, ControlNameFilterObject filter){
        if(candidates == null || candidates.size() == 0)
            return null;

        InspectorResult bestResult = null;

        if(candidates.size() > 1){
            List<String> candidateIds = candidates.stream().map(c -> c.Id).collect(Collectors.toList());

            Logger.LogInfo(candidates.size() + " elements matched the selection criteria: " + Utils.toString(candidateIds, ",", ""));
            // Candidates with a null or empty Id are removed before anything else, so the loop
            // below can call toLowerCase on Id.
            candidates = candidates.stream().filter(c -> !Utils.isNullOrEmpty(c.Id)).collect(Collectors.toList());

            if(candidates.size() == 1)
                return candidates.get(0);

            if(!Utils.isNullOrEmpty(filter.WebComponent)) {
                // The web component is compared case-insensitively, and this stage only runs when
                // the filter names one.
                candidates = candidates.stream().filter(c -> filter.WebComponent.toLowerCase().equals(c.WebComponent.toLowerCase())).collect(Collectors.toList());
                if (candidates.size() == 1)
                    return candidates.get(0);
            }
                    
            // Prefer tables when looking for one; otherwise prefer the last candidate that is not an object/container/trigger helper
            for (InspectorResult candidate : candidates) {
                // For a table search, the first candidate that reported a row count (Rows not -1)
                // wins at once.
                if (filter.IsTable && candidate.Rows >= 0) {
                    bestResult = candidate;
                    break;
                }
                // Helper-like ids (starting with "object", or ending with "container" or
                // "trigger") are only kept while nothing else has been chosen. Any other id
                // overwrites the choice, so the last plain id wins. For example, ids object1, btn,
                // lbl yield lbl.
                if (candidate.Id.toLowerCase().startsWith("object") || candidate.Id.toLowerCase().endsWith("container") || candidate.Id.toLowerCase().endsWith("trigger")) {
                    if (bestResult == null) {
                        bestResult = candidate;
                    }
                } 
                else {
                    bestResult = candidate;
                }
            }
            // This logs only when more than one candidate survived the filters. The surrounding
            // branch guarantees that bestResult was set here.
            if (candidates.size() > 1)
                Logger.LogInfo("Best match: " + bestResult.Id);

            return bestResult;
        }
        else{
            return candidates.get(0);
        }

    }

    /**
     * Requires the "id" and "inMasterPage" keys. Unboxing a missing inMasterPage throws a
     * NullPointerException. Optional keys that are absent leave the InspectorResult defaults in
     * place.
     */
    private static InspectorResult ConvertResult(Map<String,Object> input){

        InspectorResult result = new InspectorResult();

        result.Id = (String)input.get("id");
        result.InMasterPage = (boolean)input.get("inMasterPage");
        
        if(input.containsKey("cmpctrl_gxid"))
            result.WebComponent = (String)input.get("cmpctrl_gxid");

        if(input.containsKey("value")) {
            result.Value = (String) input.get("value");
        }

        if(input.containsKey("text")) {
            result.Text = (String) input.get("text");
        }

        if(input.containsKey("rows")){
            // Numbers come back from the script as Long and are narrowed to int.
            result.Rows = ((Long)input.get("rows")).intValue();
        }

        return result;
    }

    /**
     * A null result gives an empty list, and null entries are skipped. Each remaining entry must
     * be a map, otherwise the cast throws.
     */
    public static List<InspectorResult> parseResults(Object functionResult){

        List<InspectorResult> results = new ArrayList<>();

        if(functionResult != null){
            List<Object> functionResults = (List)functionResult;

            for (Object currentResult : functionResults) {
                if (currentResult != null){
                    results.add(ConvertResult((Map<String,Object>)currentResult));
                }
            }
        }
        
        return results;
    }

    /**
     * A null script result gives an empty list. Each element is cast to String.
     */
    public static ArrayList<String> parseMessages(Object scriptResult){
        ArrayList<String> result = new ArrayList<>();
        if(scriptResult != null){
            for (Object msg : (List)scriptResult) {
                result.add((String)msg);
            }
        }
        return result;

    }
}
