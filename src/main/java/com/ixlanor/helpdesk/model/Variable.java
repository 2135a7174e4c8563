/*
 * Form-field model with a kind, a required flag, a newline-separated option list, a value and a
 * position index. getOptionArray splits the raw option text into choices, and
 * getSelectedOptionIndex finds an answer's position among them. serializeToJson sends every field
 * and adds the value again as an attachment id when the kind is "attachment". isMandatory reads
 * the required flag, and setValue and setIndex are the only mutators.
 */
package com.ixlanor.helpdesk.model;

import android.text.TextUtils;

import com.ixlanor.helpdesk.manager.ErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Variable extends JsonSerializable {

    private static final String TAG = Variable.class.getSimpleName();

    private static final String REQUIRED_TAG = "required";
    private static final String KIND_TAG = "kind";
    private static final String OPTIONS_TAG = "options";
    private static final String NAME_TAG = "name";
    private static final String SORTED_TAG = "sorted";
    private static final String VALUE_TAG = "value";
    private static final String INDEX_TAG = "index";
    private static final String ATTACHMENT_ID_TAG = "attachment_id";

    /**
     * When kind equals this text, serializeToJson also writes the value under attachment_id.
     */
    private static final String ATTACHMENT_KIND = "attachment";

    public Variable() {
        super(Variable.class);
    }

    private String required;
    private String kind;
    private String options;
    private String name;
    private String sorted;
    private String value;
    private int index;

    public Variable(String required, String kind, String options, String name, String sorted, String value, int index) {
        this();
        this.required = required;
        this.kind = kind;
        this.options = options;
        this.name = name;
        this.sorted = sorted;
        this.value = value;
        this.index = index;
    }

    public String getRequired() {
        return required;
    }

    public String getKind() {
        return this.kind;
    }

    public String getOptions() {
        return options;
    }

    public String getName() {
        return name;
    }

    public String getSorted() {
        return sorted;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * index is an int, so it is always present in the output, while null strings are omitted. kind
     * must be non-null for the attachment check.
     */
    @Override
    public JSONObject serializeToJson(JsonSerializable genericObject)
            throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        if (genericObject != null) {
            final Variable variable = (Variable) genericObject;
            try {
                jsonObject.put(NAME_TAG, variable.getName());
                jsonObject.put(KIND_TAG, variable.getKind());
                jsonObject.put(REQUIRED_TAG, variable.getRequired());
                jsonObject.put(OPTIONS_TAG, variable.getOptions());
                jsonObject.put(SORTED_TAG, variable.getSorted());
                jsonObject.put(VALUE_TAG, variable.getValue());
                jsonObject.put(INDEX_TAG, variable.getIndex());
                // The same string goes out twice, under value and under attachment_id.
                if (variable.getKind().equals(ATTACHMENT_KIND)) {
                    jsonObject.put(ATTACHMENT_ID_TAG, variable.getValue());
                }
            } catch (final JSONException e) {
                ErrorHandler.getInstance().log(TAG, e);
            }
        }
        return jsonObject;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Only the exact text "1" counts. "true", "yes", null and " 1" all give false.
     */
    public boolean isMandatory() {
        return (required != null && required.equals("1")) ? true : false;
    }

    /**
     * Exact, case-sensitive match against the parsed options. It returns the first matching
     * position, or -1 for an empty answer, no options or no match. With options "Low\nHigh",
     * answer "High" gives 1 and "high" gives -1.
     */
    public int getSelectedOptionIndex(String answer) {
        int index = -1;
        if (TextUtils.isEmpty(answer)) {
            return -1;
        }

        final String[] options = getOptionArray();
        if (options == null) {
            return -1;
        }

        int counter = 0;
        for (final String option : options) {
            if (answer.equals(option)) {
                index = counter;
                break;
            }
            counter++;
        }

        return index;
    }

    /**
     * Returns null when the option text is null or empty, because the zero-length array fails the
     * length check below. Otherwise it returns one entry per line.
     */
    public String[] getOptionArray() {

        boolean stripNewlines = false;
        String[] options = new String[0];

        if (!TextUtils.isEmpty(this.options)) {
            // options separated by "\r\n" keep a leading "\n" after splitting on "\r"
            options = this.options.split("\r");

            // A single piece means no carriage return was found, so the text is split on "\n"
            // instead and kept as is. "a\nb" gives a and b.
            if (options != null && (options.length <= 1)) {
                options = this.options.split("\n");
            } else {
                stripNewlines = true;
            }
        }

        String[] optionArray = null;

        if (options != null && options.length > 0) {
            optionArray = new String[options.length];
            int index = 0;

            for (String option : options) {
                if (stripNewlines) {
                    optionArray[index] = option.replace("\n", "");
                    index++;
                } else {
                    optionArray[index] = option;
                    index++;
                }
            }
        }

        return optionArray;
    }
}
