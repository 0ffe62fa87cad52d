/*
 * Stores small Person trees and deletes them whole or in part, with a DeleteListener deciding per
 * step. It also converts a Person tree to client DTOs and back, including a change made on the
 * client side. tree() builds the objects and store() writes a person first and then its address
 * list, so each test starts from known rows.
 */
package com.melvitro.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvitro.cldto.base.ClientDtoBase;
import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoGroupInfoFac;
import com.melvitro.cldto.base.shared.DtoInfo;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.base.delete.DeleteListener;
import com.melvitro.dto.base.mapping.ClientDtoToDto;
import com.melvitro.dto.base.mapping.DtoToClientDto;
import com.melvitro.dto.base.util.DtoHandleUtil;
import com.melvitro.dto.db.DBConnect;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Deleting DTO trees; converting trees to client DTOs and back. */
public class TreeTest {

  /**
   * Each address gets its person's id as person_id and "C" plus its own id as city. The person's
   * name is "P" plus its id and its age is 1.
   */
  private static TestDtos.Person tree(String id, String... addressIds) {
    TestDtos.Person person = TestDtos.person(id, "P" + id, 1);
    for (String addressId : addressIds) {
      person.addOrSetDto(TestDtos.address(addressId, id, "C" + addressId));
    }
    return person;
  }

  private static void store(TestDtos.Person... persons) throws Exception {
    DtoHandleUtil util = new DtoHandleUtil();
    for (TestDtos.Person person : persons) {
      util.insert(person, TestDtos.handles(new TestDtos.PersonHandle()));
      // The addresses sit in the slot for dictionary 1 and need their own handle, since the person
      // insert writes only the person row.
      util.inserts((ArrayList) person.getDto((short) 1), TestDtos.handles(new TestDtos.AddressHandle()));
    }
  }

  @Test
  public void deletesTrees() throws Exception {
    TestDtos.freshTables();
    TestDtos.Person one = tree("1", "a1", "a2");
    TestDtos.Person two = tree("2", "b1");
    TestDtos.Person three = tree("3", "c1", "c2");
    store(one, two, three, tree("4", "d1"));
    DtoHandleUtil util = new DtoHandleUtil();
    // Both this call and the next one remove the person together with its addresses; the
    // assertions show persons 1 and 2 and addresses a1, a2 and b1 gone.
    util.deleteTree(one, new DeleteHandle(new short[0], null, null));
    util.deleteTrees(new ArrayList(Arrays.asList(two)), new DeleteHandle(new short[] {1}, null, null));
    assertEquals("[4]", TestDtos.fetch("select id from dto_person where id <> '3' order by id").toString());
    assertEquals("[c1, c2, d1]", TestDtos.fetch("select id from dto_address order by id").toString());

    final ArrayList<Object> asked = new ArrayList<Object>();
    // The listener records each question. Answering true on the primary-key step and false on the
    // foreign step deletes person 3 but keeps c1 and c2. The recorded "[3, 2]" shows the person
    // key is asked about first, then the count of its children.
    util.deleteTree(three, new DeleteHandle(new short[0], new DeleteListener() {
      public boolean deleteWithPk(DtoBase dto, DBConnect connect) {
        asked.add(dto.getDtoValue(0));
        return true;
      }

      public boolean deleteWithForeign(ArrayList childs, DtoBase parent, DBConnect connect) {
        asked.add(childs.size());
        return false;
      }
    }, null));
    assertEquals("[3, 2]", asked.toString());
    assertEquals("[4]", TestDtos.fetch("select id from dto_person").toString());
    assertEquals("[c1, c2, d1]", TestDtos.fetch("select id from dto_address order by id").toString());
  }

  @Test
  public void convertsTreesToClientDtosAndBack() throws Exception {
    TestDtos.Person person = tree("1", "a1", "a2");
    // Clears the modified marks before converting.
    person.setAllModifiedFields(false);
    // With false, the client object comes from the creator registered for group 0, an
    // IdpClientDto; with true, a plain ClientDtoBase is built. The address list is the first entry
    // of getChildsParents.
    ClientDtoBase client = DtoToClientDto.convert(person, false);
    assertTrue(client instanceof TestDtos.IdpClientDto);
    ArrayList children = (ArrayList) client.getChildsParents()[0];
    assertEquals("a2", ((ClientDtoBase) children.get(1)).getValues()[0]);
    assertEquals(ClientDtoBase.class, DtoToClientDto.convert(person, true).getClass());

    ((ClientDtoBase) children.get(0)).getValues()[2] = "Linz";
    DtoBase back = ClientDtoToDto.convert(client);
    assertSame(TestDtos.Person.class, back.getClass());
    assertEquals("1", back.getDtoValue(0));
    ArrayList addresses = (ArrayList) back.getDto((short) 1);
    assertEquals(TestDtos.Address.class, addresses.get(0).getClass());
    assertEquals("Linz", ((DtoBase) addresses.get(0)).getDtoValue(2));
    assertEquals(2, addresses.size());

    // group 2, dictionary 1, whose first child has no nested child list
    DtoInfo info = new DtoInfo(new DTOFieldDef[] {TestDtos.field("id", "VARCHAR", 20, 0, true, null, false, 1, "pix"),
                                                  TestDtos.slot("child", 1, false, 7, "pix")});
    DtoGroupInfoFac.registerInfoFac(2, new DtoGroupInfoFac(new DtoInfo[] {info, info}));
    DtoBase pix = new DtoBase((short) 2, (short) 1, info);
    pix.addOrSetDto(new DtoBase((short) 2, (short) 1, info));
    assertEquals(1, DtoToClientDto.convert(pix, true).getChildEndIndex());
  }
}
