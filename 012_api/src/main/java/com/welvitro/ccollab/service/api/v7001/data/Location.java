/*
 * Abstract serializable base for comment and defect positions. @XmlSeeAlso lists its subclasses so
 * JAXB can bind whichever one a caller sends.
 */
package com.welvitro.ccollab.service.api.v7001.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({ LineLocation.class, CoordLocation.class, LabelLocation.class, ConversationLocation.class,
		OverallLocation.class, ReviewLocation.class }) 
public abstract class Location implements Serializable
{
	private static final long serialVersionUID = 1L;
}
