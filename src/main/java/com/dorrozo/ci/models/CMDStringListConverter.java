/*
 * Lets JCommander turn one option value into a list by splitting on single spaces, so "a  b"
 * yields a, an empty string, and b.
 */
package com.dorrozo.ci.models;

import com.beust.jcommander.IStringConverter;

import java.util.ArrayList;
import java.util.List;

public class CMDStringListConverter implements IStringConverter<List<String>> {
  @Override
  public List<String> convert(String value) {
    List<String> nameList = new ArrayList<String>();
    String[] rawNames = value.split(" ");
    for (String name : rawNames) {
      nameList.add(name);
    }
    return nameList;
  }
}
