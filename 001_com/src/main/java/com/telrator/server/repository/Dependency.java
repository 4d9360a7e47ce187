package com.telrator.server.repository;

import com.telrator.common.repository.Path;
import com.telrator.common.repository.PathType;
import com.telrator.common.repository.ResourceRef;
import com.telrator.data.DataType;
import com.telrator.data.DataTypeFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

public class Dependency extends ResourceRef
{
   /**
    * Chooses which neighbours of a node go onto the walk stack: UP follows dependents and DOWN
    * follows dependencies.
    */
   public enum WalkDirection {
      UP {
         // Pushes whatever the id lookup returns, including null; walk skips null entries.
         void addNextItems(final Metadata start, final Stack<Metadata> stack)
         {
            final RepositoryConnection repoConn = start.getConnection();
            final Iterator dependents = repoConn.getDependents(start).iterator();
            while(dependents.hasNext()) {
               final Dependent d = (Dependent) dependents.next();
               stack.push(repoConn.getResource(d.getId()));
            }
         }
      },
      DOWN {
         void addNextItems(final Metadata start, final Stack<Metadata> stack)
         {
            final RepositoryConnection repoConn = start.getConnection();
            // Only Resources carry dependencies, so any other Metadata adds nothing and ends that
            // branch.
            if(start instanceof Resource) {
               for(final Object o: ((Resource)start).getDependencies()) {
                  final Dependency dep = (Dependency) o;
                  stack.push(repoConn.getResource(dep.getPath(), dep.getType()));
               }
            }
         }
      };

      abstract void addNextItems(Metadata start, Stack<Metadata> todo);
   }

   public Dependency(final PathType pathType)
   {
      this(pathType.type, pathType.path);
   }// Dependency

   public Dependency(final short type, final Path path)
   {
      this.type = type;
      this.path = path;
      // Resources built without a signature get EMPTY_RECORD_TYPE, so sig is never left null on
      // this path.
      this.sig = Dependency.EMPTY_RECORD_TYPE;
   }// Dependency

   public Dependency(final short type, final Path path, final DataType sig)
   {
      super(type, path, sig);
   }// Dependency

   /** Creates a new Dependency object from a resource ID. */
   public static Dependency create(final RepositoryConnection repoConn, final int id)
   {
      final Resource resource = repoConn.getResource(id);
      return create(resource);
   }// create

   /** Creates a new Dependency object for the given resource. */
   public static Dependency create(final Resource resource)
   {
      return new Dependency(resource.getType(), resource.getPath(), Dependency.getResourceSignature(resource));
   }// create

   /** Returns the signature of the given resource. */
   public static DataType getResourceSignature(Resource r)
   {
      // Only one level of link is unwrapped. A link with no existing target yields an empty record
      // type.
      if(r instanceof Link) {
         r = ((Link)r).getTarget();
         if(r == null)
            return Dependency.EMPTY_RECORD_TYPE;
      }

      if(r instanceof Tree) {
         // Native types are stripped from every returned signature.
         return DataTypeFactory.cloneDataTypeWithoutNativeTypes(((Tree)r).getDataType());
      }
      else if(r.getType() == 2) { // table
         final Table t = (Table) r;
         return DataTypeFactory.cloneDataTypeWithoutNativeTypes(t.getTableDataType());
      }
      else if(r.getType() == 3) { // procedure
         final Procedure p = (Procedure) r;
         return DataTypeFactory.cloneDataTypeWithoutNativeTypes(p.getProcDataType());
      }
      return Dependency.EMPTY_RECORD_TYPE;
   }// getResourceSignature

   public interface DependencyVisitor
   {
      boolean finished(Metadata m) throws Exception;
   }// DependencyVisitor

   /**
    * Walk the dependency graph of a resource in either an up or down direction, using a stack of items still to
    * visit. Each resource is visited at most once, and the walk stops as soon as the visitor reports that it is
    * finished.
    *
    * @param direction
    * @param startItem
    * @param visitor
    * @throws Exception
    */
   public static final void walk(final Dependency.WalkDirection direction, final Metadata startItem,
         final DependencyVisitor visitor) throws Exception
   {
      // The walk is depth-first because the stack is LIFO. The start item is not visited unless a
      // cycle leads back to it.
      final Stack<Metadata> todo = new Stack<Metadata>();
      final Set<Integer> done = new HashSet<Integer>();
      direction.addNextItems(startItem, todo);

      boolean halt = false;
      while(!halt && !todo.empty()) {
         final Metadata m = todo.pop();
         // The visitor sees an item before it is marked done. When the visitor returns true, the
         // walk stops at once and that item is not expanded. An item pushed twice is visited only
         // once.
         if(m != null && !done.contains(m.getId()) && !(halt = visitor.finished(m))) {
            // note that we don't add the same object twice
            done.add(m.getId());
            direction.addNextItems(m, todo);
         }
      }
   }// walk

}// class Dependency
