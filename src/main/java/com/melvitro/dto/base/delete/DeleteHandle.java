package com.melvitro.dto.base.delete;

import com.melvitro.dto.base.DtoOutputListner;

/**
 * What DtoDeleter needs for one tree: the dict indexes whose child lists are deleted row by row by
 * primary key instead of by their foreign key, and the optional listeners.
 */
public class DeleteHandle {

  private short[] noForeighnDtoDicts;
  private DeleteListener deleteListener;
  private DtoOutputListner outputListener;

  public DeleteHandle(short[] noForeighnDtoDicts, DeleteListener deleteListener,
                      DtoOutputListner outputListener) {
    this.noForeighnDtoDicts = noForeighnDtoDicts;
    this.deleteListener = deleteListener;
    this.outputListener = outputListener;
  }

  public short[] getNoForeighnDtoDicts() {
    return noForeighnDtoDicts;
  }

  public DeleteListener getDeleteListener() {
    return deleteListener;
  }

  public DtoOutputListner getOutputListener() {
    return outputListener;
  }
}
