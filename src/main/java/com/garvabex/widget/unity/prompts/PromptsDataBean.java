/*
 * JSON shape parsed by the prompts controller: a list of prompt entries.
 */
package com.garvabex.widget.unity.prompts;

import com.garvabex.widget.prompts.PromptBean;

import java.util.ArrayList;

public class PromptsDataBean {

    public ArrayList<PromptBean> prompts;

}
