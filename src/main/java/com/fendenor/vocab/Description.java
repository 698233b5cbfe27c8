/*
 * Builds a tree of descriptions from one vocabulary entry's JSON and answers key-path lookups
 * against it. The constructor reads the entry's own description and its nested descriptions
 * object. String values become key descriptions, and object values become child nodes that point
 * back to this node as root. A lookup pops keys from a stack and descends into a child node for
 * each key that names one, staying on the current node otherwise. When the last key is reached, it
 * is resolved against the key descriptions at that node, falling back to the node's own
 * description. Both stacks passed in are consumed and filled as the search runs.
 */
package com.fendenor.vocab;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

/**
 * This is property descriptions class to identify the entries available under property descriptions
 * 
 * 
 */
public class Description {
    private static final String DESCRIPTION = "description";
    private static final String DESCRIPTIONS = "descriptions";
    /**
     * Parent node, which is null for a top node. Only a top node keeps popping outer keys in
     * findInKeyDescriptions.
     */
    Description root;
    Map<String, Description> linkedDescription = new LinkedHashMap<String, Description>();
    String description;
    Map<String, String> keyDescriptions = new LinkedHashMap<String, String>();

    public Description(JSONObject json, Description description) {
        this.root = description;
        if (json.has(DESCRIPTION)) {
            this.description = json.getString(DESCRIPTION);
        } else {
            this.description = "";
        }
        if (json.has(DESCRIPTIONS)) {
            JSONObject nestedJson = json.getJSONObject(DESCRIPTIONS);
            for (String key : nestedJson.keySet()) {
                if (nestedJson.get(key) instanceof String) {
                    this.keyDescriptions.put(key, nestedJson.getString(key));
                } else if (nestedJson.get(key) instanceof JSONObject) {
                    this.linkedDescription.put(key, new Description(nestedJson.getJSONObject(key), this));
                    if (nestedJson.getJSONObject(key).has(DESCRIPTION)) {
                        this.keyDescriptions.put(key, nestedJson.getJSONObject(key).getString(DESCRIPTION));
                    }
                }
            }
        }
    }

    /**
     * On a child node only the most recently pushed key is tried. A top node keeps popping, so an
     * unmatched inner key can still match an outer key. Returns "" once the stack is empty.
     */
    private String findInKeyDescriptions(Stack<String> reverseSearchStack) {
        if (reverseSearchStack.size() != 0) {
            String searchKey = reverseSearchStack.pop();
            if (keyDescriptions.containsKey(searchKey)) {
                return keyDescriptions.get(searchKey);
            } else if (root == null) {
                return findInKeyDescriptions(reverseSearchStack);
            }
        }
        return "";
    }

    /**
     * Example: the descriptions are {address:{description:'Postal
     * address',descriptions:{street:'Street line'}}} and the stack pops address, then street. The
     * top node descends into address, which pops street and returns 'Street line' from its key
     * descriptions. Had street been absent, the address node would return its own 'Postal
     * address'.
     */
    private String findDescription(Stack<String> searchStack, Stack<String> reverseSearchStack) {
        String returnValue = "";
        if (searchStack.size() != 0) {
            String searchKey = searchStack.pop();
            reverseSearchStack.push(searchKey);
            if (searchStack.size() != 0) {
                if (linkedDescription.containsKey(searchKey)) {
                    returnValue = linkedDescription.get(searchKey).findDescription(searchStack, reverseSearchStack);
                } else {
                    returnValue = findDescription(searchStack, reverseSearchStack);
                }
            }

            if ( (returnValue == null  || returnValue.isEmpty() ) || searchStack.size() != 0) {
                returnValue = findInKeyDescriptions(reverseSearchStack);
            } else {
                return returnValue;
            }
        }
        if (returnValue==null||returnValue.isEmpty())
            return description;
        
        return returnValue;
    }
    
    /**
     * A null stack on either side searches with empty stacks and so returns this node's own
     * description. Otherwise searchStack must be a Stack of strings for the cast to hold.
     */
    public String findDescription(Object searchStack, Stack<String> reverseSearchStack) {
      if(searchStack==null||reverseSearchStack==null) {
        return findDescription(new Stack<String>(),new Stack<String>());  
      }
      else {
        return findDescription((Stack<String>)searchStack,reverseSearchStack);
      }
        
    }

}
