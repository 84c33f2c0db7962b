package com.talnodex.customwidget.extras;

import org.dom4j.Element;

/**
 * The customer field of the forms (type "tsCustomer"): the customer is chosen on another screen
 * and comes back as the result of a field filled from another screen.
 */
public class CustomerWidget extends EventWidget {

    public CustomerWidget(Element ele) {
        super(ele);
    }
}
