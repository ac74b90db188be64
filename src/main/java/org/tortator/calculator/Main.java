/*
 * A calculator served as a servlet, keeping its state in instance fields across requests. An empty
 * path loads the page, finds the element named display and resets the entry. A "form" path handles
 * one key per request and writes the result to the display's value attribute. Digits build an
 * entry string, operator keys fold it into the running total, and memory and clear keys act on the
 * stored numbers. The page must be loaded before any form request, since display is only set
 * there.
 */
package org.tortator.calculator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceFactory;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.servlet.XoeServlet;

public class Main extends XoeServlet implements ServiceFactory {

    private double lastValue;

    private double memory;

    /**
     * Pending operator, applied when the next operator key arrives; starting at '+' makes the
     * first operator add the entry to a lastValue of 0.
     */
    private char operation = '+';

    boolean decimal = false;

    String value = "";

    /**
     * Key char from the previous form request; M+ stores 'm' here, so a following M key recalls
     * memory rather than clearing it.
     */
    char lastCh;

    Element display;

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html");
        String pathInfo = request.getPathInfo();
        String toDisplay = null;
        if ("".equals(pathInfo)) {
            XDocument doc = getRelativeDocument("index.xhtml");
            display = (Element) XPath.findFirstNode(doc, "//*[@name='display']");
            value = "";
            response.getWriter().print(doc); // print the whole document
        } else if ("form".equals(pathInfo)) {
            String key = request.getParameter("key");
            Logger.log(this, " key = " + key);
            char ch = key.charAt(0);
            switch (ch) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '.':
                    // A second '.' in one entry is ignored and leaves the display unchanged.
                    if (ch != '.' || !decimal) {
                        if (ch == '.') {
                            decimal = true;
                        }
                        value = value + ch;
                        toDisplay = value;
                    }
                    break;
                case '-':
                case '+':
                case 'X':
                case '/':
                case '=':
                    // For keys 7, X, 3, =: at X, compute("7", 0, '+') gives 7 and operation
                    // becomes 'X'; at =, compute("3", 7, 'X') gives 21.
                    lastValue = compute(value, lastValue, operation);
                    value = "";
                    decimal = false;
                    toDisplay = toString(lastValue);
                    operation = key.charAt(0);
                    break;
                case 'M':
                    // M+ adds the entry to memory; any other M key recalls
                    // memory, or clears it when it directly follows such a key
                    if (key.equals("M+")) {
                        memory = compute(value, memory, '+');
                        value = "";
                        ch = 'm';
                    } else {
                        if (lastCh == 'M') {
                            memory = 0;
                            toDisplay = "0";
                        } else {
                            lastValue = memory;
                            toDisplay = toString(lastValue);
                        }
                    }
                    decimal = false;
                    value = "";
                    break;
                case 'C':
                    decimal = false;
                    // CE clears only the entry, while C also resets the running total and pending
                    // operator.
                    if (!key.equals("CE")) {
                        lastValue = 0;
                        operation = '+';
                    }
                    toDisplay = "0";
                    value = "";
                    break;
            }
            lastCh = ch;
            if (toDisplay != null) {
                display.setAttribute("value", toDisplay);
            }
        }
    }

    double compute(String s, double d, char operation) {
        double v2 = 0;
        // An empty entry, or a lone '.', counts as 0.
        if (!s.equals("") && !s.equals(".")) {
            v2 = Double.valueOf(s);
        }
        switch (operation) {
            case '+':
                return d + v2;
            case '-':
                return d - v2;
            case '/':
                return d / v2;
            case '=':
                // After '=', a newly typed entry replaces the total, and an empty entry keeps it.
                return s.equals("") ? d : v2;
            case 'X':
                return d * v2;
        }
        // An unrecognised operator yields 0.
        return 0;
    }

    String toString(double d) {
        String s = Double.toString(d);
        // For example, 21.0 shows as "21", while 2.5 keeps its form.
        if (s.endsWith(".0")) {
            s = s.substring(0, s.length() - 2);
        }
        return s;
    }

    /**
     * Each call builds a new Main with its own fresh state.
     */
    public IService newInstance() {
        return new Main();
    }
}
